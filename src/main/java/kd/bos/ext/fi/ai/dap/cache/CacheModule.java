/*
 * A constant's name is part of the region text, so renaming one makes its old entries unreachable.
 */
package kd.bos.ext.fi.ai.dap.cache;

/**
 * Namespaces of the distributed caches of voucher generation. Each module has its own region, so
 * the same key in two modules names two entries.
 */
public enum CacheModule {
    HASDAPW_DAPN_TABLE,
    ISBIZVOUCHER,
    HASEVENT,
    GenerateVoucherTaskProcess
}
