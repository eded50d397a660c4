/*
 * Carries the inputs of a bill-parameter business check: operation type, parameter code, value
 * type, the parameter's value before and after the change as type T, and optionally an org, entity
 * name and extra parameters. The long constructor sets all eight fields, while the short one
 * leaves org, entityName and extParams null until their setters are called. Java serialization of
 * an instance succeeds only if the T values, the org object and the map contents are serializable
 * themselves.
 */
package kd.fi.fa.mservice;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.enums.BillParamOperateTypeEnum;
import kd.fi.fa.enums.BillParamValueTypeEnum;

/**
 *
 * 单据参数校验业务-入参实体bean
 */
public class BillParamBizCheckParam<T> implements Serializable {

    private BillParamOperateTypeEnum operateType;        //操作类型
    private String paramTypeNumber;                      //参数编码
    private BillParamValueTypeEnum valueType;
    /**
     * Before and after values share the type T, so a check compares like with like.
     */
    private T valueBefore;
    private T valueAfter;
    private DynamicObject org;                          //业务单元
    private String entityName;
    /**
     * Stored by reference, so later changes by the caller to this map are visible through
     * getExtParams.
     */
    private Map<String, Object> extParams;

    /**
     * paramValueBefore and paramValueAfter are stored as valueBefore and valueAfter.
     */
    public BillParamBizCheckParam(BillParamOperateTypeEnum operateType, String paramTypeNumber, BillParamValueTypeEnum valueType,
                                  T paramValueBefore, T paramValueAfter, DynamicObject org, String entityName, Map<String, Object> extParams) {
        this.operateType = operateType;
        this.paramTypeNumber = paramTypeNumber;
        this.valueType = valueType;
        this.valueBefore = paramValueBefore;
        this.valueAfter = paramValueAfter;
        this.org = org;
        this.entityName = entityName;
        this.extParams = extParams;
    }

    /**
     * org, entityName and extParams remain null with this constructor, so readers of those getters
     * must handle null.
     */
    public BillParamBizCheckParam(BillParamOperateTypeEnum operateType, String paramTypeNumber, BillParamValueTypeEnum valueType, T valueBefore, T valueAfter) {
        this.operateType = operateType;
        this.paramTypeNumber = paramTypeNumber;
        this.valueType = valueType;
        this.valueBefore = valueBefore;
        this.valueAfter = valueAfter;
    }

    public BillParamOperateTypeEnum getOperateType() {
        return operateType;
    }

    public void setOperateType(BillParamOperateTypeEnum operateType) {
        this.operateType = operateType;
    }

    public String getParamTypeNumber() {
        return paramTypeNumber;
    }

    public void setParamTypeNumber(String paramTypeNumber) {
        this.paramTypeNumber = paramTypeNumber;
    }

    public BillParamValueTypeEnum getValueType() {
        return valueType;
    }

    public void setValueType(BillParamValueTypeEnum valueType) {
        this.valueType = valueType;
    }

    public T getValueBefore() {
        return valueBefore;
    }

    public void setValueBefore(T valueBefore) {
        this.valueBefore = valueBefore;
    }

    public T getValueAfter() {
        return valueAfter;
    }

    public void setValueAfter(T valueAfter) {
        this.valueAfter = valueAfter;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    public void setExtParams(Map<String, Object> extParams) {
        // Replaces the reference; no copy is taken.
        this.extParams = extParams;
    }
}
