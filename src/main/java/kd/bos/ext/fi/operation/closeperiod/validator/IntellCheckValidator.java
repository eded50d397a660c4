package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.Table;

import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;

/**
 * 智能核算结账检查：不阻止结账的检查，可在结账事务内执行。本工程中没有智能核算的结账检查规则，
 * 所以它在校验顺序中占位，不给出提示。
 */
public class IntellCheckValidator extends AbstractClosePeriodValidator {

    private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

    /**
     * Takes the close-data table shared by the close-period validators, keyed by org and book
     * type, but its doValidate adds no error message, so every bill passes this check.
     */
    public IntellCheckValidator(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
        this.closeDataTable = closeDataTable;
    }

    @Override
    public void doValidate() {
    }
}
