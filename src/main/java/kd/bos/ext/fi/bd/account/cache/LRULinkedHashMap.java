/*
 * A bounded map built on LinkedHashMap's access order: each get or put moves the key to the end,
 * and each insert drops the first key once the size is over capacity.
 */
package kd.bos.ext.fi.bd.account.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 最近最少使用淘汰的 Map：按访问顺序排列，超过容量时移除最久未访问的一项。
 */
public class LRULinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;
    private final int capacity;

    public LRULinkedHashMap(int capacity) {
        // The third argument, true, selects access order; false would evict by insertion order
        // instead.
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // With capacity 2, putting a third key makes the size 3, so the least recently used key is
        // removed.
        return size() > capacity;
    }
}
