/*
 * Wraps a list of per-item results. Each wrapper ties a check item to its status, which is fixed
 * at construction, while the message, view id, bill filters and trace id are filled in afterwards
 * through setters. The static error factory is a shorthand for an ERROR result carrying its
 * message. Both classes are Serializable, so the whole outcome can be serialized as one object.
 */
package kd.bos.ext.fi.fcm;

import java.io.Serializable;
import java.util.List;

import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.orm.query.QFilter;

/**
 * 检查项执行结果：每个检查项一条。
 */
public class CheckExecutionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as given, not copied, so any later changes the caller makes show up here.
     */
    private final List<CheckResultWrapper> itemCheckResultList;

    public CheckExecutionResult(List<CheckResultWrapper> itemCheckResultList) {
        this.itemCheckResultList = itemCheckResultList;
    }

    public List<CheckResultWrapper> getItemCheckResultList() {
        return itemCheckResultList;
    }

    @Override
    public String toString() {
        // Appends the list's own text, which calls each wrapper's toString; a standard list prints
        // something like CheckExecutionResult[{Item A: PASS}].
        return "CheckExecutionResult" + itemCheckResultList;
    }

    /**
     * 单个检查项的结果：状态、失败信息、联查单据及其过滤条件、执行链路 id。
     */
    public static class CheckResultWrapper implements Serializable {

        private static final long serialVersionUID = 1L;

        private final CheckItemDetail checkItem;
        /**
         * Final, unlike the fields below, so a result's status cannot change once the wrapper is
         * made.
         */
        private final ExecuteStatus executeStatus;
        private String errMsg;
        private String onlineViewId;
        /**
         * Filters for the bills opened from this result. They are kept as QFilter objects here,
         * whereas CheckResult carries them as a single string.
         */
        private QFilter[] billFilters;
        private String executionTraceId;

        public CheckResultWrapper(CheckItemDetail checkItem, ExecuteStatus executeStatus) {
            // Leaves errMsg null, which toString then omits.
            this(checkItem, executeStatus, null);
        }

        public CheckResultWrapper(CheckItemDetail checkItem, ExecuteStatus executeStatus, String errMsg) {
            this.checkItem = checkItem;
            this.executeStatus = executeStatus;
            this.errMsg = errMsg;
        }

        public static CheckResultWrapper error(CheckItemDetail checkItem, String errMsg) {
            return new CheckResultWrapper(checkItem, ExecuteStatus.ERROR, errMsg);
        }

        public CheckItemDetail getCheckItem() {
            return checkItem;
        }

        public ExecuteStatus getExecuteStatus() {
            return executeStatus;
        }

        public String getErrMsg() {
            return errMsg;
        }

        public void setErrMsg(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getOnlineViewId() {
            return onlineViewId;
        }

        public void setOnlineViewId(String onlineViewId) {
            this.onlineViewId = onlineViewId;
        }

        public QFilter[] getBillFilters() {
            return billFilters;
        }

        public void setBillFilters(QFilter[] billFilters) {
            this.billFilters = billFilters;
        }

        public String getExecutionTraceId() {
            return executionTraceId;
        }

        public void setExecutionTraceId(String executionTraceId) {
            this.executionTraceId = executionTraceId;
        }

        @Override
        public String toString() {
            // Handles a null checkItem and leaves out the message when there is none, for example
            // {Closing check: FAIL, 3 bills found}.
            return "{" + (checkItem == null ? null : checkItem.getName()) + ": " + executeStatus
                    + (errMsg == null ? "" : ", " + errMsg) + "}";
        }
    }
}
