package kd.fi.fa.enums;

/**
 * 单据参数的操作类型
 */
public enum BillParamOperateTypeEnum {
    /**
     * 修改参数值
     */
    MODIFY
}
