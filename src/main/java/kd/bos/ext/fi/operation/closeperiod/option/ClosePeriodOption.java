/*
 * Reads the close operation's variables: the app to close, falling back to a caller default, and
 * the close event id.
 */
package kd.bos.ext.fi.operation.closeperiod.option;

import kd.bos.dataentity.OperateOption;
import kd.bos.ext.fi.util.StringUtils;

/**
 * 结账操作参数：调用方可指定结账的业务应用（bizAppNumber）及本次结账事件（closeEventId）。
 */
public class ClosePeriodOption {

    public static final String BIZ_APP_NUMBER = "bizAppNumber";
    public static final String CLOSE_EVENT_ID = "closeEventId";

    /** The app named by the option, or defaultBizApp when the option names none. */
    public static String getBizAppNumber(OperateOption option, String defaultBizApp) {
        String bizApp = option.getVariableValue(BIZ_APP_NUMBER, "");
        // An option set to the empty string counts as unset, so the default app is used.
        return StringUtils.isEmpty(bizApp) ? defaultBizApp : bizApp;
    }

    /** The close event of this run, or "" when the option names none. */
    public static String getCloseEventId(OperateOption option) {
        return option.getVariableValue(CLOSE_EVENT_ID, "");
    }
}
