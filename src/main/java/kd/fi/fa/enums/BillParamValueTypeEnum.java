/*
 * The three kinds of value a bill parameter can hold.
 */
package kd.fi.fa.enums;

/**
 * 单据参数的值类型
 */
public enum BillParamValueTypeEnum {
    BOOLEAN,
    INTEGER,
    STRING
}
