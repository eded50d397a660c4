/*
 * Base of the close validators. validate resets the suggestion list and runs the subclass's
 * doValidate, which reports errors or suggestions. Suggestions are Warning-level infos kept apart
 * from the validate result, and getBookRegisterInfo picks which app's register to use.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;

/**
 * 结账校验器基类：子类实现 doValidate。建议（suggestion）是不阻止结账的提示，
 * 由结账服务取出放入操作结果，错误码为 SUGGESTION_0001。
 * runInTX 为 true 的校验器只在结账事务内执行。
 */
public abstract class AbstractClosePeriodValidator extends AbstractValidator {

    public enum ClosePeriodErrorCode {
        SUGGESTION_0001
    }

    private boolean runInTX;

    private final List<OperateErrorInfo> suggestions = new ArrayList<>();

    @Override
    public void validate() {
        // Clearing first keeps suggestions from an earlier validate of the same instance out of
        // this run.
        suggestions.clear();
        doValidate();
    }

    public abstract void doValidate();

    public boolean isRunInTX() {
        return runInTX;
    }

    public void setRunInTX(boolean runInTX) {
        this.runInTX = runInTX;
    }

    /** The suggestions of the last validate. */
    public List<OperateErrorInfo> getSuggestions() {
        // Returns the live list, which the next validate empties.
        return suggestions;
    }

    protected void addSuggestion(ExtendedDataEntity dataEntity, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(dataEntity.getBillPkId());
        info.setMessage(message);
        info.setLevel(ErrorLevel.Warning);
        // The title is the validator's class name, so each suggestion shows which validator raised
        // it.
        info.setTitle(getClass().getName());
        info.setErrorCode(ClosePeriodErrorCode.SUGGESTION_0001.name());
        suggestions.add(info);
    }

    /** The register of the app being closed: the app the option names, else the entity's app. */
    protected BookRegisterInfo getBookRegisterInfo() {
        // An option that names no app, or an empty name, falls back to the app of the bill entity.
        return BookRegisterService.queryByBizApp(ClosePeriodOption.getBizAppNumber(validateContext.getOption(),
                validateContext.getBillEntityType().getBizAppNumber()));
    }
}
