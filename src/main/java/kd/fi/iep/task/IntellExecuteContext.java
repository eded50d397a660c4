/*
 * Holds what one scheme run gives each of its executors: task id, start kind, scheme info, target
 * org ids, summary log id, trace id and run start date. The fields are final but the references
 * are stored as given. The list and the scheme info therefore remain shared with the caller and
 * with every executor holding the context.
 */
package kd.fi.iep.task;

import java.util.Date;
import java.util.List;

import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellSchemeExecInfo;

/**
 * What an executor needs of the scheme run it belongs to.
 */
public class IntellExecuteContext {
    private final String taskId;
    private final ExecuteType type;
    private final IntellSchemeExecInfo schemeExecInfo;
    private final List<Long> targetInfoList;
    private final long sumLogId;
    private final String traceId;
    private final Date execstartdate;

    public IntellExecuteContext(String taskId, ExecuteType type, IntellSchemeExecInfo schemeExecInfo, List<Long> targetInfoList,
                                long sumLogId, String traceId, Date execstartdate) {
        this.taskId = taskId;
        this.type = type;
        this.schemeExecInfo = schemeExecInfo;
        this.targetInfoList = targetInfoList;
        this.sumLogId = sumLogId;
        this.traceId = traceId;
        this.execstartdate = execstartdate;
    }

    public String getTaskId() {
        return taskId;
    }

    public ExecuteType getType() {
        return type;
    }

    /**
     * All executors of a run get this same object, so a STOP status set by
     * IntellExecuteUtil.isStopExcute is seen by each of them.
     */
    public IntellSchemeExecInfo getSchemeExecInfo() {
        return schemeExecInfo;
    }

    /**
     * Ids of the scheme's target orgs; empty when it names none.
     */
    public List<Long> getTargetInfoList() {
        return targetInfoList;
    }

    public long getSumLogId() {
        return sumLogId;
    }

    public String getTraceId() {
        return traceId;
    }

    public Date getExecstartdate() {
        return execstartdate;
    }
}
