// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.orm.util;

import java.util.concurrent.ConcurrentHashMap;

/** A concurrent map; here its entries are held strongly, so none is ever dropped by the collector. */
public class ConcurrentReferenceHashMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public ConcurrentReferenceHashMap(int initialCapacity) {
        super(initialCapacity);
    }
}
