/*
 * A constant's name starts every key text, which keeps the prefixes apart.
 */
package kd.bos.ext.fi.ai.dap.cache;

/** The kind of value a local cache key names; the first part of every LocalCacheKey. */
public enum CacheKeyPrefix {
    ACCOUNT_BOOK_VERSION,
    USER,
    VCHTEMPALTE,
    BILLTYPE,
    BD_BILL_PARAM
}
