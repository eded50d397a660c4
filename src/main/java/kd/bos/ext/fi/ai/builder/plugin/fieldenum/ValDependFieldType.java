/*
 * One-constant enum naming the source of a template field's value.
 */
package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

/**
 * Where a voucher template field takes its value from. Fix: a fixed value.
 */
public enum ValDependFieldType {
    Fix
}
