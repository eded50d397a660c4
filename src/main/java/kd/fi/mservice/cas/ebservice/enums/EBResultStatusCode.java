/*
 * Outcome of a bank-enterprise call, used as the status code in both SyncStatusInfo and
 * SyncStatusResult.
 */
package kd.fi.mservice.cas.ebservice.enums;

public enum EBResultStatusCode {
    /**
     * 执行成功
     */
    SUCCESS,
    /**
     * 执行异常
     */
    ERROR,
    /**
     * 执行回滚
     */
    ROLLBACK
}
