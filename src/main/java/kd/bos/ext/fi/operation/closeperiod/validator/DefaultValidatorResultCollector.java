/*
 * Copies the errors that earlier validators left in this operation's validate result into the
 * close result cache. Each error becomes one failed check result under the org and book type of
 * its bill.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfoAccessor;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultCollector;

/**
 * 把此前执行的校验器（操作元数据上的校验器）给出的错误记为各账簿的结账检查结果。
 */
public class DefaultValidatorResultCollector extends AbstractClosePeriodValidator {

    @Override
    public void doValidate() {
        Map<Object, ExtendedDataEntity> bills = new HashMap<>();
        for (ExtendedDataEntity bill : getDataEntities()) {
            // Keyed by primary key so each error info can find its bill through getPkValue.
            bills.put(bill.getBillPkId(), bill);
        }
        BookRegisterInfoAccessor accessor = new BookRegisterInfoAccessor(getBookRegisterInfo());
        // Runs after the validators whose errors it gathers, since it reads only what is already
        // in the result.
        try (ClosePeriodResultCollector collector = new ClosePeriodResultCollector(validateContext.getOption(),
                ClosePeriodOption.getCloseEventId(validateContext.getOption()))) {
            for (OperateErrorInfo info : getValidateResult().getAllErrorInfo()) {
                ExtendedDataEntity bill = bills.get(info.getPkValue());
                // Errors of other bills and Warning-level infos are skipped, so only the other
                // levels are recorded.
                if (bill == null || ErrorLevel.Warning.name().equals(info.getErrorLevel())) {
                    continue;
                }
                // The error's title stands as the check item name.
                collector.collect(accessor.getCloseOrgId(bill.getDataEntity()),
                        accessor.getCloseBookTypeId(bill.getDataEntity()),
                        CloseCheckItemResult.buildFailed(info.getTitle(), info.getMessage()));
            }
        }
    }
}
