/*
 * A mutable bean that a check plug-in fills in and returns. Until set, isSuccess is false and
 * every other field is null.
 */
package kd.bos.ext.fi.fcm;

import java.io.Serializable;
import java.util.List;

/**
 * 插件检查项的检查结果：是否通过、提示信息，以及联查的单据和过滤条件（QFilter 序列化串）。
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean isSuccess;
    private List<String> messages;
    private String onlineViewId;
    /**
     * The text form of the filters applied to the bills opened through onlineViewId.
     */
    private String onlineQueryParams;

    /**
     * Named getIsSuccess rather than isSuccess, so bean tools derive the property name isSuccess,
     * which matches setIsSuccess.
     */
    public boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public String getOnlineQueryParams() {
        return onlineQueryParams;
    }

    public void setOnlineQueryParams(String onlineQueryParams) {
        this.onlineQueryParams = onlineQueryParams;
    }
}
