// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** One bill of an operation as its validators see it. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    /** Host side: wraps a bill of the operation. */
    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The bill's primary key. */
    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** The value of one of the bill's fields. */
    public Object getValue(String fieldKey) {
        return dataEntity.get(fieldKey);
    }
}
