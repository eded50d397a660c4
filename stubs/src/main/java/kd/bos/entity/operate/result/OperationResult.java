// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

/**
 * What an operation gives back: whether it went through, the ids (and bill numbers) of the bills
 * that passed, the error infos of the operation and those of the validation, and a message.
 */
public class OperationResult {
    private boolean success = true;
    private List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private int billCount;
    private String message;
    private boolean showMessage = true;
    private boolean cancelWriteLog;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private final Map<String, String> customData = new HashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** The bill number of each bill that passed, by its id. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** How many bills the operation was given. */
    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The pipeline here sets no message type: always 0. */
    public int getMessageType() {
        return 0;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public boolean isCancelWriteLog() {
        return cancelWriteLog;
    }

    public void setCancelWriteLog(boolean cancelWriteLog) {
        this.cancelWriteLog = cancelWriteLog;
    }

    /** The operation's own error infos (the list itself: callers add to it and clear it). */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    /** The operation's error infos, then the messages of the validation. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> result = new ArrayList<>(allErrorInfo);
        result.addAll(validateResult.getAllErrorInfo());
        return result;
    }

    /** Free text values the operation hands back to its caller. */
    public Map<String, String> getCustomData() {
        return customData;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", successPkIds=" + successPkIds + ", message=" + message
                + ", errors=" + getAllErrorOrValidateInfo() + "}";
    }
}
