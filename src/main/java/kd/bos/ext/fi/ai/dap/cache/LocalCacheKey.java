/*
 * Immutable key whose whole identity is one text, and that text is the string used as the cache
 * key.
 */
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Arrays;
import java.util.Objects;

/**
 * Key of a local cache entry: a prefix and the parts that tell the entries of one prefix apart.
 * Two keys are equal when their prefix and parts are equal (parts compared by their text).
 */
public final class LocalCacheKey {
    private final String key;

    private LocalCacheKey(String key) {
        this.key = key;
    }

    /**
     * Each part is appended as its text after a '|': prefix USER with parts 5 and "a" gives
     * "USER|5|a". So Long 5 and the string "5" make equal keys, and no parts leaves just the
     * prefix name.
     */
    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        StringBuilder key = new StringBuilder(prefix.name());
        Arrays.stream(parts).forEach(part -> key.append('|').append(part));
        return new LocalCacheKey(key.toString());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LocalCacheKey && Objects.equals(key, ((LocalCacheKey) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
