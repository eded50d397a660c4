// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * A check that an operation runs on its bills before its transaction. validate() puts messages on
 * bills; a bill with an Error message drops out of the operation.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected ValidateContext validateContext;
    protected String entityKey;
    private ValidateResultCollection results = new ValidateResultCollection();

    public abstract void validate();

    /** Host side: readies the validator for one pass; its messages go to results. */
    public void setContext(ValidateContext context, ValidateResultCollection results) {
        this.validateContext = context;
        this.dataEntities = context.getDataEntities();
        this.entityKey = context.getBillEntityType().getName();
        this.results = results;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** The messages of this validation pass so far: those of the validators that ran before, then this one's. */
    public ValidateResultCollection getValidateResult() {
        return results;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return validateContext == null ? null : validateContext.getOperateKey();
    }

    public String getOperateType() {
        return validateContext == null ? null : validateContext.getOperateType();
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(dataEntity.getBillPkId());
        info.setMessage(message);
        info.setLevel(level);
        info.setTitle(getClass().getName());
        results.addErrorInfo(info);
    }
}
