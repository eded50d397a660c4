/*
 * Describes one column of a VLA table: its field number, how base property values are stored in it
 * and how the field is used. The no-arg constructor supplies defaults for the two enums. The
 * three-argument constructor takes every value exactly as given.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.VLABasePropValueStoreModeEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.VLAFieldUsageTypeEnum;

/**
 * Vla表字段 VLA-FIELD
 */
public class FahVlaTableField implements IFahVLAModel {
    /**
     * 字段编码
     * (VLA-FIELD)Vla table field number.
     */
    public String fieldNumber;

    /**
     * 基础资料属性值存储方式
     * (VLA-FIELD)Base property value storage mode.
     */
    public VLABasePropValueStoreModeEnum valueStoreType;

    /**
     * 字段使用方式
     * (VLA-FIELD)Vla table field usage.
     */
    public VLAFieldUsageTypeEnum fieldUsageType;

    /**
     * The defaults are storage by number code and use as a dimension field; fieldNumber stays
     * null.
     */
    public FahVlaTableField() {
        valueStoreType = VLABasePropValueStoreModeEnum.NUMBER_CODE;
        fieldUsageType = VLAFieldUsageTypeEnum.DIM_FIELD;
    }

    /**
     * No defaults apply here, so passing null for either enum leaves it null rather than falling
     * back to NUMBER_CODE or DIM_FIELD.
     */
    public FahVlaTableField(String fieldNumber, VLABasePropValueStoreModeEnum valueStoreType
            , VLAFieldUsageTypeEnum fieldUsageType) {
        this.fieldNumber = fieldNumber;
        this.valueStoreType = valueStoreType;
        this.fieldUsageType = fieldUsageType;
    }

    @Override
    public String toString() {
        return "FahVlaTableField{" +
                "fieldNumber='" + fieldNumber + '\'' +
                ", valueStoreType=" + valueStoreType +
                ", fieldUsageType=" + fieldUsageType +
                '}';
    }
}
