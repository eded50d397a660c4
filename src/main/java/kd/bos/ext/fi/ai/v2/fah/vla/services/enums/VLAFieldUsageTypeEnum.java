package kd.bos.ext.fi.ai.v2.fah.vla.services.enums;

import kd.bos.ext.fi.ai.v2.fah.service.enums.IFahCodeEnum;

/**
 * VLA_Field_Column的用途类型
 *
 */
public enum VLAFieldUsageTypeEnum implements IFahCodeEnum<Integer> {

    /**
     * Codes run 0 to 4 rather than powers of two, so they cannot be combined as bits.
     */
    DIM_FIELD(0),//维度
    MEASURE_FIELD(1),//度量
    PK(2),//主键字段
    FK(3),//外键字段
    CALC_FIELD(4),//计算字段
    ;


    //<editor-fold desc="属性">
    final int code;

    //</editor-fold>

    //<editor-fold desc="构造器">

    VLAFieldUsageTypeEnum(int code) {
        this.code = code;
    }
    //</editor-fold>

    @Override
    public Integer getCode() {
        return this.code;
    }
}
