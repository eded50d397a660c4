/*
 * Mutable, serializable record of one check outcome for one book. buildFailed makes a failed one
 * and validators fill the rest. ClosePeriodResultCollector stamps the org and book type, and
 * ClosePeriodResultServiceHelper stores it as JSON, which needs the setters and default
 * constructor.
 */
package kd.bos.ext.fi.operation.closeperiod.result;

import java.io.Serializable;

import kd.bos.ext.fi.fcm.ExecuteStatus;

/**
 * 一个账簿（组织、账簿类型）的一条结账检查结果：检查项、状态（ExecuteStatus 的编码）、信息，
 * 以及联查的单据、过滤条件和菜单。
 */
public class CloseCheckItemResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 until the collector sets them; buildFailed leaves both unset.
     */
    private long orgId;
    private long bookTypeId;
    private String checkItem;
    /**
     * Holds the code text of an ExecuteStatus, as set by buildFailed and the check item validator,
     * rather than the enum itself.
     */
    private String checkState;
    private String message;
    private String formNumber;
    /**
     * The check's bill filters joined with " AND ", or null when it had none.
     */
    private String formQuery;
    private String menuId;

    /** A failed result of that check item with that message. */
    public static CloseCheckItemResult buildFailed(String checkItem, String message) {
        CloseCheckItemResult result = new CloseCheckItemResult();
        result.setCheckItem(checkItem);
        // Form number, filter and menu stay null, so a failed result links to nothing.
        result.setCheckState(ExecuteStatus.FAIL.getCode());
        result.setMessage(message);
        return result;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public String getCheckItem() {
        return checkItem;
    }

    public void setCheckItem(String checkItem) {
        this.checkItem = checkItem;
    }

    public String getCheckState() {
        return checkState;
    }

    public void setCheckState(String checkState) {
        this.checkState = checkState;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getFormQuery() {
        return formQuery;
    }

    public void setFormQuery(String formQuery) {
        this.formQuery = formQuery;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }
}
