// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache shared by every thread of the process. A key holds either a text value or a list of
 * texts; removing the key drops either. A value put with a timeout is gone that many seconds
 * later. List ranges run from start (included) to end (excluded).
 */
public class DistributeSessionlessCache {
    private final Map<String, Entry> entries = new HashMap<>();

    DistributeSessionlessCache() {
    }

    /** The text value, or null when the key is absent, expired or holds a list. */
    public synchronized String get(String key) {
        Entry entry = live(key);
        return entry != null && entry.value instanceof String ? (String) entry.value : null;
    }

    public synchronized void put(String key, String value) {
        entries.put(key, new Entry(value, 0L));
    }

    /** Stores the value for the given number of seconds (0 or less: for good). */
    public synchronized void put(String key, String value, int timeoutSeconds) {
        long expiresAt = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
        entries.put(key, new Entry(value, expiresAt));
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    /** Appends the values to the tail of the key's list, starting the list if there is none. */
    public synchronized void addList(String key, String[] values) {
        List<String> list = list(key);
        if (list == null) {
            list = new ArrayList<>();
            entries.put(key, new Entry(list, 0L));
        }
        list.addAll(Arrays.asList(values));
    }

    /** The whole list; empty when there is none. */
    public synchronized String[] getList(String key) {
        List<String> list = list(key);
        return list == null ? new String[0] : list.toArray(new String[0]);
    }

    /** The items from start up to end (excluded), cut to the list's length. */
    public synchronized String[] getList(String key, int start, int end) {
        List<String> list = list(key);
        if (list == null) {
            return new String[0];
        }
        int from = Math.max(0, start);
        int to = Math.min(end, list.size());
        return from >= to ? new String[0] : list.subList(from, to).toArray(new String[0]);
    }

    /** The item at the index, or null when there is none. */
    public synchronized String getListObject(String key, int index) {
        List<String> list = list(key);
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    public synchronized void removeListObject(String key, int index) {
        List<String> list = list(key);
        if (list != null && index >= 0 && index < list.size()) {
            list.remove(index);
        }
    }

    /** Removes the items from start up to end (excluded). */
    public synchronized void removeListObjects(String key, int start, int end) {
        List<String> list = list(key);
        if (list != null) {
            int from = Math.max(0, start);
            int to = Math.min(end, list.size());
            if (from < to) {
                list.subList(from, to).clear();
            }
        }
    }

    public synchronized int getListLength(String key) {
        List<String> list = list(key);
        return list == null ? 0 : list.size();
    }

    synchronized void clear() {
        entries.clear();
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        Entry entry = live(key);
        return entry != null && entry.value instanceof List ? (List<String>) entry.value : null;
    }

    private Entry live(String key) {
        Entry entry = entries.get(key);
        if (entry != null && entry.expiresAt != 0L && System.currentTimeMillis() >= entry.expiresAt) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    private static final class Entry {
        private final Object value;
        private final long expiresAt;

        private Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
