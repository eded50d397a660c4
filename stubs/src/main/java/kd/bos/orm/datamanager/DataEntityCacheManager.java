// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.orm.datamanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The local cache of an entity's primary keys by filter: entries are keyed on the filters' text
 * (their toString() joined with " AND "), hold the given array itself, and are shared by all
 * managers of the same entity.
 */
public class DataEntityCacheManager {
    private static final Map<String, Map<String, Object[]>> CACHE = new ConcurrentHashMap<>();

    private final Map<String, Object[]> entries;

    public DataEntityCacheManager(IDataEntityType type) {
        this.entries = CACHE.computeIfAbsent(type.getName(), k -> new ConcurrentHashMap<>());
    }

    /** The cached primary keys for the filters, or null when none are cached. */
    public Object[] getCachePks(QFilter[] filters) {
        return entries.get(key(filters));
    }

    public void putCachePks(QFilter[] filters, Object[] pks) {
        entries.put(key(filters), pks);
    }

    /** Forgets every cached entry of this entity. */
    public void removeByFilterDt() {
        entries.clear();
    }

    /** Host side (through DataStore.reset): forgets every entity's cached entries. */
    public static void clearAll() {
        for (Map<String, Object[]> entityEntries : CACHE.values()) {
            entityEntries.clear();
        }
    }

    private static String key(QFilter[] filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }
                sb.append(filter);
            }
        }
        return sb.toString();
    }
}
