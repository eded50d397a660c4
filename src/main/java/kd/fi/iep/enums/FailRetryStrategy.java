/*
 * Three retry choices as plain constants, with no stored code or behaviour of their own.
 */
package kd.fi.iep.enums;

/**
 * What an automatic run does with bills that failed before: skip them (IGNORE), or run them again
 * once (TRYAGAIN) or up to three times (TRYAGAINTHREE).
 */
public enum FailRetryStrategy {
    IGNORE,
    TRYAGAIN,
    TRYAGAINTHREE
}
