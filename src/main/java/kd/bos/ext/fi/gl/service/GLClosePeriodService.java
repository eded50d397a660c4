/*
 * Tells a business app whether gl constrains its period closing. isEnable checks that gl is
 * registered, and isRelatedAccountBookClosed compares the app's period with the current periods of
 * the gl books of the same org, all read from bd_period.
 */
package kd.bos.ext.fi.gl.service;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.dao.BookDAOFactory;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务系统与总账的结账关联：总账已结账的期间，业务系统不能反结账。
 */
public class GLClosePeriodService {

    private static final String GL = "gl";

    /**
     * True for every app other than gl once gl is registered.
     */
    public static boolean isEnable(String bizApp) {
        // The gl check comes first, so asking for gl itself never looks up a register.
        return !GL.equals(bizApp) && BookRegisterService.queryByBizApp(GL) != null;
    }

    /**
     * True when a gl book of the book's org has closed the period: that book's current period
     * begins after the period ends (periods read from bd_period).
     */
    public static boolean isRelatedAccountBookClosed(String bizApp, BookVO book, long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (period == null) {
            return false;
        }
        // For example, a period ending on the last day of a month counts as closed once a gl
        // book's current period begins the next day; a gl period beginning on that same end date
        // does not, since after is strict.
        for (BookVO glBook : BookDAOFactory.getBookDAO(GL).query(GL, Collections.singletonList(book.getOrgId()), null).values()) {
            DynamicObject glPeriod = glBook.getCurPeriodId() == null ? null
                    : BusinessDataServiceHelper.loadSingleFromCache(glBook.getCurPeriodId(), "bd_period");
            if (glPeriod != null && glPeriod.getDate("begindate").after(period.getDate("enddate"))) {
                return true;
            }
        }
        return false;
    }
}
