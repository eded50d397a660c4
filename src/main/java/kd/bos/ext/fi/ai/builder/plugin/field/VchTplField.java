/*
 * Mutable holder that maps a bill entry field to a voucher template entry field. It also carries a
 * dependency expression, a default value, a field type, a sort position and a merge-key flag.
 * Instances are filled through setters and read through getters. clone gives a field-by-field
 * copy, so a configured field can be reused and then adjusted without touching the original.
 */
package kd.bos.ext.fi.ai.builder.plugin.field;

import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.sdk.annotation.SdkPublic;

/**
 * 单据模板分录字段
 */
@SdkPublic
public class VchTplField implements Cloneable {

    /**
     * 单据分录字段编号
     */
    private String fieldName;

    /**
     * 凭证模板分录字段编号
     */
    private String tplFieldKey;

    /**
     * 凭证模板分录字段名称
     */
    private String tplFieldName;

    /**
     * 取值依赖字段
     */
    private String valDepends;

    /**
     * 默认值
     */
    private Object defValue;

    /**
     * 字段类型
     */
    private ValDependFieldType valDependFieldType;

    /**
     * 字段顺序
     */
    private VchTplFieldSort vchTplFieldSort;

    /**
     * 是否作为合并字段
     */
    private boolean mergeKey;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getTplFieldKey() {
        return tplFieldKey;
    }

    public void setTplFieldKey(String tplFieldKey) {
        this.tplFieldKey = tplFieldKey;
    }

    public String getTplFieldName() {
        return tplFieldName;
    }

    public void setTplFieldName(String tplFieldName) {
        this.tplFieldName = tplFieldName;
    }

    public String getValDepends() {
        return valDepends;
    }

    public void setValDepends(String valDepends) {
        this.valDepends = valDepends;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public ValDependFieldType getValDependFieldType() {
        // An unset type reads as Fix, so this getter never returns null even on a freshly created
        // instance.
        return valDependFieldType == null ? ValDependFieldType.Fix : valDependFieldType;
    }

    public void setValDependFieldType(ValDependFieldType vchTplFieldType) {
        this.valDependFieldType = vchTplFieldType;
    }

    public VchTplFieldSort getVchTplFieldSort() {
        return vchTplFieldSort;
    }

    public void setVchTplFieldSort(VchTplFieldSort vchTplFieldSort) {
        this.vchTplFieldSort = vchTplFieldSort;
    }

    @Override
    public VchTplField clone() {
        try {
            // Object.clone copies fields one by one, so the copy and the original share the same
            // default value object and strings; only reassigning a field on the copy keeps them
            // apart.
            return (VchTplField) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return new VchTplField();
    }

    public boolean isMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(boolean mergeKey) {
        this.mergeKey = mergeKey;
    }
}
