/*
 * A thin front on LocalCacheHelper's memory cache, with its own region and a 300-second timeout.
 * Keys are turned into their text before use.
 */
package kd.bos.ext.fi.ai.dap.cache;

/**
 * Per-process cache of voucher-generation settings (bill configuration, table flags, service app
 * ids) for the current account. Entries live 5 minutes, so a change in the settings is seen once
 * its entry is gone.
 */
public class DapBuildVoucherLocalCache {
    private static final String REGION = "fi-ai-dapbuildvoucher";

    private DapBuildVoucherLocalCache() {
    }

    /** The cached value, or null when there is none, it expired, or it is not of the type asked. */
    public static <T> T get(LocalCacheKey key, Class<T> type) {
        // The cache is looked up on every call, with 10000 entries and 300 seconds as its
        // settings.
        return LocalCacheHelper.valueOf(LocalCacheHelper.cache(REGION, 10000, 300).get(key.toString()), type);
    }

    /** Stores the value; a null value stores nothing. */
    public static void put(LocalCacheKey key, Object value) {
        if (value != null) {
            LocalCacheHelper.cache(REGION, 10000, 300).put(key.toString(), value);
        }
    }
}
