/*
 * Runs the app's period-end check items for each book being closed, using the close period from
 * the closeDataTable that BookInitialize fills. Every outcome goes to the close result cache, and
 * each failure becomes a suggestion or an error according to the item's suggest type.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.util.Arrays;
import java.util.stream.Collectors;

import com.google.common.collect.Table;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.ExecuteStatus;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfoAccessor;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.ext.fi.operation.closeperiod.option.ClosePeriodOption;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultCollector;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 结账检查项：对每个账簿的结账期间执行应用的期末检查项（子业务为账簿类型），结果记为结账检查结果。
 * 未通过的检查项：建议类型为建议（2）的给出建议，不阻止结账；其他的报错。
 */
public class ClosePeriodCheckItemValidator extends AbstractClosePeriodValidator {

    /**
     * Suggest type that marks a failed item as advice; any other value, null included, makes it an
     * error.
     */
    private static final String SUGGEST_TYPE_SUGGESTION = "2";

    private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

    public ClosePeriodCheckItemValidator(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
        this.closeDataTable = closeDataTable;
    }

    @Override
    public void doValidate() {
        BookRegisterInfo register = getBookRegisterInfo();
        BookRegisterInfoAccessor accessor = new BookRegisterInfoAccessor(register);
        // The executor takes the app's id, so the register's app number is converted first.
        String bizAppId = BizAppServiceHelp.getAppIdByAppNumber(register.getBizApp());
        String closeEventId = ClosePeriodOption.getCloseEventId(validateContext.getOption());
        // One collector spans every bill, so all results of this run reach the cache in one append
        // when the try block ends, even if a check throws.
        try (ClosePeriodResultCollector collector = new ClosePeriodResultCollector(validateContext.getOption(), closeEventId)) {
            for (ExtendedDataEntity bill : getDataEntities()) {
                long orgId = accessor.getCloseOrgId(bill.getDataEntity());
                long bookTypeId = accessor.getCloseBookTypeId(bill.getDataEntity());
                ClosePeriodService.CloseData closeData = closeDataTable.get(orgId, bookTypeId);
                // No entry, or a close period of null or 0, skips the bill: no checks run and
                // nothing is recorded for it.
                if (closeData == null || closeData.getClosePeriodId() == null || closeData.getClosePeriodId() == 0L) {
                    continue;
                }
                // The book type becomes the sub-business only when the close entity has a book
                // type field; otherwise null is passed.
                CheckItemExecutionParam param = new CheckItemExecutionParam(bizAppId,
                        accessor.isBookTypeOnCloseEntity() ? String.valueOf(bookTypeId) : null, orgId,
                        closeData.getClosePeriodId(), null, closeEventId);
                CheckExecutionResult result = ClosePeriodCheckExecutor.instance.execute(param);
                for (CheckExecutionResult.CheckResultWrapper item : result.getItemCheckResultList()) {
                    // Passed items are recorded too, so the cache lists the whole check run, not
                    // just failures.
                    collector.collect(orgId, bookTypeId, toCloseResult(item));
                    if (item.getExecuteStatus() == ExecuteStatus.PASS) {
                        continue;
                    }
                    // The message fills the localized template with the item name, then its error
                    // text.
                    String message = String.format(ResManager.loadKDString("检查项“%1$s”未通过：%2$s", "ClosePeriodCheckItemValidator_0",
                            "bos-ext-fi"), item.getCheckItem().getName(), item.getErrMsg());
                    if (SUGGEST_TYPE_SUGGESTION.equals(item.getCheckItem().getSuggestType())) {
                        addSuggestion(bill, message);
                    } else {
                        addErrorMessage(bill, message);
                    }
                }
            }
        }
    }

    private static CloseCheckItemResult toCloseResult(CheckExecutionResult.CheckResultWrapper item) {
        CloseCheckItemResult result = new CloseCheckItemResult();
        result.setCheckItem(item.getCheckItem().getName());
        result.setCheckState(item.getExecuteStatus().getCode());
        result.setMessage(item.getErrMsg());
        result.setFormNumber(item.getOnlineViewId());
        if (item.getBillFilters() != null) {
            // Each filter becomes text by String.valueOf: filters f1 and f2 give "f1 AND f2",
            // while null filters leave formQuery null.
            result.setFormQuery(Arrays.stream(item.getBillFilters()).map(String::valueOf).collect(Collectors.joining(" AND ")));
        }
        return result;
    }
}
