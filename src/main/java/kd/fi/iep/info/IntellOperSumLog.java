/*
 * Copies an operation's entity, operation key, log id, status, bill counts and details out of
 * IntellExceOperInfo when it is constructed. Later changes to that info do not show in the copy.
 * toString renders the copy for the end-of-run log line.
 */
package kd.fi.iep.info;

import kd.fi.iep.enums.ExecuteStatus;

/**
 * What one operation of a run came to, taken when it ended.
 */
public class IntellOperSumLog {
    private final String bussiness;
    private final String oper;
    private final long operLogId;
    private final ExecuteStatus executeStatus;
    private final int billQty;
    private final int successBillQty;
    private final int failBillQty;
    private final String execDetails;

    public IntellOperSumLog(IntellExceOperInfo exceOperInfo) {
        this.bussiness = exceOperInfo.getBussiness();
        this.oper = exceOperInfo.getOper();
        this.operLogId = exceOperInfo.getOperLogId();
        this.executeStatus = exceOperInfo.getExecuteStatus();
        this.billQty = exceOperInfo.getOperRTC();
        this.successBillQty = exceOperInfo.getOperRTSC();
        this.failBillQty = exceOperInfo.getOperRTFC();
        this.execDetails = exceOperInfo.getExecDetails();
    }

    @Override
    public String toString() {
        // Example: ar_bill, audit, log id 5, FINISH, 10 bills, 8 succeeded, 2 failed and no
        // details give "ar_bill/audit#5 FINISH 10:8/2".
        return bussiness + "/" + oper + "#" + operLogId + " " + executeStatus + " " + billQty + ":" + successBillQty + "/"
                + failBillQty + (execDetails == null ? "" : " " + execDetails);
    }
}
