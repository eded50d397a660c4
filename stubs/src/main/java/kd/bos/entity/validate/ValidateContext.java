// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;

/** What one validation pass is about: the entity, the operation, its option and the bills. */
public class ValidateContext {
    private final MainEntityType billEntityType;
    private final String operateKey;
    private final String operateType;
    private final OperateOption option;
    private final ExtendedDataEntity[] dataEntities;

    /** Host side: made by the operation service for each validation pass. */
    public ValidateContext(MainEntityType billEntityType, String operateKey, String operateType, OperateOption option,
            ExtendedDataEntity[] dataEntities) {
        this.billEntityType = billEntityType;
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    /** Host side: the operation's key. */
    public String getOperateKey() {
        return operateKey;
    }

    /** Host side: the operation's type. */
    public String getOperateType() {
        return operateType;
    }

    /** Host side: the operation's option. */
    public OperateOption getOption() {
        return option;
    }

    /** Host side: the bills to validate. */
    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }
}
