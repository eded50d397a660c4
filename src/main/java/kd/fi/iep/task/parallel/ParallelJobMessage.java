/*
 * Carries one sub-task's work item over MQ: fid and entryId locate the job row and its entry row,
 * and entity, oper, the two log ids, businessJobId and the operation params JSON travel with it.
 * The sender builds one per saved entry with the four-argument constructor and sets the rest
 * through setters. It is serialized as a whole, so every field type must stay Serializable.
 */
package kd.fi.iep.task.parallel;

import java.io.Serializable;

public class ParallelJobMessage implements Serializable {

    /**
     * Java deserialization throws InvalidClassException when sender and receiver classes carry
     * different values here, so keep it fixed while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** bd_paralleljob.fid */
    private Long fid;
    /** bd_paralleljob 分录 fentryid */
    private Long entryId;
    /** 实体名称 */
    private String entity;
    /** 操作名称 */
    private String oper;
    /** 操作日志 ID */
    private Long operLogId;
    /** 总日志 ID */
    private Long sumLogId;
    /** 业务任务 ID（方案 ID） */
    private Long businessJobId;
    /** 操作参数 JSON 字符串 */
    private String operateParams;

    /**
     * Leaves every field null.
     */
    public ParallelJobMessage() {
    }

    /**
     * Only the four locating fields are set here; the log ids, businessJobId and operateParams
     * stay null until their setters are called.
     */
    public ParallelJobMessage(Long fid, Long entryId, String entity, String oper) {
        this.fid = fid;
        this.entryId = entryId;
        this.entity = entity;
        this.oper = oper;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public Long getSumLogId() {
        return sumLogId;
    }

    public void setSumLogId(Long sumLogId) {
        this.sumLogId = sumLogId;
    }

    public Long getOperLogId() {
        return operLogId;
    }

    public void setOperLogId(Long operLogId) {
        this.operLogId = operLogId;
    }

    public Long getBusinessJobId() {
        return businessJobId;
    }

    public void setBusinessJobId(Long businessJobId) {
        this.businessJobId = businessJobId;
    }

    public String getOperateParams() {
        return operateParams;
    }

    public void setOperateParams(String operateParams) {
        this.operateParams = operateParams;
    }

    @Override
    public String toString() {
        // Prints operateParams in full, so a log line can be as long as the operation params JSON.
        return "ParallelJobMessage{" +
                "fid=" + fid +
                ", entryId=" + entryId +
                ", entity='" + entity + '\'' +
                ", oper='" + oper + '\'' +
                ", sumLogId=" + sumLogId +
                ", operLogId=" + operLogId +
                ", businessJobId=" + businessJobId +
                ", operateParams='" + operateParams + '\'' +
                '}';
    }
}
