package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

/**
 * The place of a field in a voucher template.
 */
public enum VchTplFieldSort {
}
