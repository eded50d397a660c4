/*
 * Sets, for each bill's org and book type, which period is closed and which period the book moves
 * to, and writes both into the shared close-data entries. doValidate reads the close org and book
 * type through the book register accessor and finds the entry. It then takes one of three paths:
 * an error when there is no current period, the general-ledger opened-period path, or the next
 * period of the same period type. Bills without an entry are skipped.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfoAccessor;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 确定结账推进到的期间。总账账簿有已打开的以前期间（t_gl_openedperiod）时，结的是最早的已打开期间，
 * 结账后回到账簿当前期间；否则结当前期间，推进到同一期间类型中紧接其后的期间（bd_period），
 * 没有当前期间或没有下一期间的账簿报错。
 */
public class ReachPeriodValidator extends AbstractClosePeriodValidator {

    /**
     * The row key is the org id and the column key is the book type id; the CloseData objects are
     * changed in place, so every holder of this table sees the new close and next periods.
     */
    private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

    public ReachPeriodValidator(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
        this.closeDataTable = closeDataTable;
    }

    @Override
    public void doValidate() {
        BookRegisterInfo register = getBookRegisterInfo();
        BookRegisterInfoAccessor accessor = new BookRegisterInfoAccessor(register);
        for (ExtendedDataEntity bill : getDataEntities()) {
            long orgId = accessor.getCloseOrgId(bill.getDataEntity());
            long bookTypeId = accessor.getCloseBookTypeId(bill.getDataEntity());
            ClosePeriodService.CloseData closeData = closeDataTable.get(orgId, bookTypeId);
            // A bill without a prepared entry gets no message here.
            if (closeData == null) {
                continue;
            }
            Long curPeriodId = closeData.getClosePeriodId();
            // A zero id counts the same as a missing one.
            if (curPeriodId == null || curPeriodId == 0L) {
                addErrorMessage(bill, ResManager.loadKDString("“账簿”没有当前期间，不能结账。", "ReachPeriodValidator_0", "bos-ext-fi"));
                continue;
            }
            // Opened periods are looked up only for a register of app gl; every other app goes
            // straight on to the next-period path.
            Long openedPeriodId = "gl".equals(register.getBizApp()) ? firstOpenedPeriod(orgId, bookTypeId) : null;
            // Example: current period id 5 and opened period ids 2 and 3 give close period 2 and
            // next period 5, and the flag marks the entry as an opened-period close.
            if (openedPeriodId != null) {
                closeData.setClosePeriodId(openedPeriodId);
                closeData.setNextPeriodId(curPeriodId);
                closeData.setGLOpenedPeriod(true);
                continue;
            }
            DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, "bd_period");
            // A period id with no loaded record also ends in the error, which then shows the id
            // instead of a name.
            DynamicObject nextPeriod = curPeriod == null ? null : nextPeriod(curPeriod);
            if (nextPeriod == null) {
                addErrorMessage(bill, String.format(ResManager.loadKDString("期间“%s”之后没有期间，不能结账。",
                        "ReachPeriodValidator_1", "bos-ext-fi"), curPeriod == null ? curPeriodId : curPeriod.getString("name")));
                continue;
            }
            closeData.setNextPeriodId(nextPeriod.getLong("id"));
        }
    }

    private static DynamicObject nextPeriod(DynamicObject period) {
        Object type = period.get("periodtype");
        // periodtype may come back as the loaded base data object or as its bare id, so both forms
        // are read.
        long typeId = type instanceof DynamicObject ? ((DynamicObject) type).getLong("id") : period.getLong("periodtype");
        // Takes the period of the same type whose begin date is the earliest one after this
        // period's end date: the query sorts by begin date and returns at most one row.
        DynamicObjectCollection next = QueryServiceHelper.query("bd_period", "id", new QFilter[]{
                new QFilter("periodtype", "=", typeId), new QFilter("begindate", ">", period.getDate("enddate"))},
                "begindate", 1);
        return next.isEmpty() ? null : next.get(0);
    }

    private static Long firstOpenedPeriod(long orgId, long bookTypeId) {
        // min() yields one row even when nothing matches, with a null value, so the method returns
        // null both then and when there is no row.
        return DB.query(DBRoute.of("fi"),
                "select min(fperiodid) from t_gl_openedperiod where forgid = ? and fbooktypeid = ?",
                new Object[]{orgId, bookTypeId}, rs -> rs.next() ? (Long) rs.getObject(1) : null);
    }
}
