/*
 * Holds the settings and running counters for one operation inside a scheme run: scheme and app
 * identity, business and operation keys, batch options, retry strategy, log ids and record totals.
 * The count setters add to the held value while the forceSet variants replace it, so callers
 * accumulate per batch and reset with forceSet. Detail logs are capped near 1000 entries, and
 * failed source bill ids are kept as a set. Instances sort by seq. Both params and the hash depend
 * on appId, bussiness and oper being set beforehand.
 */
package kd.fi.iep.info;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.enums.FailRetryStrategy;
import kd.sdk.annotation.SdkDeprecated;

public class IntellExceOperInfo implements Comparable<IntellExceOperInfo>{

    /****公共数据层***/
    private Long schemaId;
    private String schemaNumber;
    private String schemaName;
    private ExecuteType executeType;
    private Integer stopStartTime;
    private Integer stopEndTime;
    private String appId;
    private String appNumber;
    private String appName;
    //个性数据层
    private String opersystem;
    private String bussiness;
    private String bussinessName;
    private String oper;
    private String operName;
    private Long targetbooksId;

    /**
     * Jackson skips this field when serializing, as it does params and failSrcBillIds.
     */
    @JsonIgnore
    private QFilter datafilter;

    private Long creatorId;

    private String creatorName;

    @JsonIgnore
    private JSONObject params;

    private boolean issingle;


    private int eachbatchsize;

    private String groupbyscoll;

    private boolean isStopRuning;

    private int seq;

    private long sumLogId;

    private long operLogId;

    private ExecuteStatus executeStatus;

    /**
     * Running totals for this operation's records: fetched, succeeded and failed. Each one grows
     * through its set method.
     */
    private int operRTC;

    private int operRTSC;

    private int operRTFC;

    private String execDetails;

    /**
     * Starts with room for 4 entries; addExecDetailLog and addAllExecDetailLogs stop adding once
     * it reaches 1000.
     */
    private List<IntellExecDetailLog> execDetailLogs = new ArrayList<>(4);

    private FailRetryStrategy failRetryStrategy;

    /**
     * Ids of source bills that failed, filled by both addFilSrcBillId overloads; starts with
     * capacity 16.
     */
    @JsonIgnore
    private Set<Object> failSrcBillIds = new HashSet<>(16);

    public long getSumLogId() {
        return sumLogId;
    }

    public void setSumLogId(long sumLogId) {
        this.sumLogId = sumLogId;
    }

    public String getSchemaNumber() {
        return schemaNumber;
    }

    public void setSchemaNumber(String schemaNumber) {
        this.schemaNumber = schemaNumber;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public long getOperLogId() {
        return operLogId;
    }

    public void setOperLogId(long operLogId) {
        this.operLogId = operLogId;
    }

    public int getOperRTC() {
        return operRTC;
    }

    /**
     * Despite the name this adds to the current total; calling it with 50 and then 70 leaves
     * operRTC at 120. Use forceSetOperRTC to replace it.
     */
    public void setOperRTC(int operRTC) {
        this.operRTC += operRTC;
    }

    public int getOperRTSC() {
        return operRTSC;
    }

    public void setOperRTSC(int operRTSC) {
        this.operRTSC += operRTSC;
    }

    public int getOperRTFC() {
        return operRTFC;
    }

    public void setOperRTFC(int operRTFC) {
        this.operRTFC += operRTFC;
    }

    /**
     * Replaces the total outright, for resetting the counter that setOperRTC only adds to.
     */
    public void forceSetOperRTC(int operRTC) {
        this.operRTC = operRTC;
    }

    public void forceSetOperRTSC(int operRTSC) {
        this.operRTSC = operRTSC;
    }

    public void forceSetOperRTFC(int operRTFC) {
        this.operRTFC = operRTFC;
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    /**
     * Returns the held list itself, so callers that add to it directly skip the 1000-entry cap.
     */
    public List<IntellExecDetailLog> getExecDetailLogs() {
        return execDetailLogs;
    }

    public void setExecDetailLogs(List<IntellExecDetailLog> execDetailLogs) {
        // Replaces the list wholesale; the cap in the add methods then applies to the size of the
        // new list.
        this.execDetailLogs = execDetailLogs;
    }

    public void addExecDetailLog(IntellExecDetailLog execDetailLog) {
        // Entries past the 1000th are dropped without notice, which keeps the in-memory list
        // bounded.
        if(execDetailLogs.size() < 1000)
            execDetailLogs.add(execDetailLog);
    }

    public void addAllExecDetailLogs(List<IntellExecDetailLog> execDetailLogs) {
        // The cap is tested once before adding, so a batch of 300 added when the list holds 900 is
        // kept whole, leaving 1200.
        if (this.execDetailLogs.size() < 1000)
            this.execDetailLogs.addAll(execDetailLogs);
    }

    public String getOperName() {
        return operName;
    }

    public void setOperName(String operName) {
        this.operName = operName;
    }




    public Long getSchemaId() {
        return schemaId;
    }


    public ExecuteType getExecuteType() {
        return executeType;
    }

    public void setExecuteType(ExecuteType executeType) {
        this.executeType = executeType;
    }

    public void setSchemaId(Long schemaId) {
        this.schemaId = schemaId;
    }

    public Integer getStopStartTime() {
        return stopStartTime;
    }

    public void setStopStartTime(Integer stopStartTime) {
        this.stopStartTime = stopStartTime;
    }

    public Integer getStopEndTime() {
        return stopEndTime;
    }

    public void setStopEndTime(Integer stopEndTime) {
        this.stopEndTime = stopEndTime;
    }

    public QFilter getDatafilter() {
        return datafilter;
    }

    @SdkDeprecated
    public void setDatafilter(QFilter datafilter) {
        this.datafilter = datafilter;
    }

    public Long getTargetbooksId() {
        return targetbooksId;
    }

    public void setTargetbooksId(Long targetbooksId) {
        this.targetbooksId = targetbooksId;
    }

    public String getOpersystem() {
        return opersystem;
    }

    public void setOpersystem(String opersystem) {
        this.opersystem = opersystem;
    }

    public String getBussiness() {
        return bussiness;
    }

    @SdkDeprecated
    public void setBussiness(String bussiness) {
        this.bussiness = bussiness;
    }

    public String getBussinessName() {
        return bussinessName;
    }

    public void setBussinessName(String bussinessName) {
        this.bussinessName = bussinessName;
    }

    public String getOper() {
        return oper;
    }

    @SdkDeprecated
    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public JSONObject getParams() {
        return params;
    }

    /**
     * Parses the argument's string form as JSON and stores a copy whose keys have the unique key
     * of appId, bussiness and oper removed, so those three must be set before this call. Null,
     * empty text, an empty object or a parse failure leave params as it was, and parse errors are
     * swallowed.
     */
    public void setParams(Object paramObj){
        if (Objects.nonNull(paramObj)) {
            String os = paramObj.toString();
            if (StringUtils.isNotEmpty(os)) {
                try {
                    JSONObject json = JSONObject.parseObject(os);
                    if (json != null && json.size() > 0) {
                        // A fresh object replaces any earlier params, so entries from a prior call
                        // do not carry over.
                        this.params = new JSONObject();
                        String uniqueKey = DynamicParamModel.getUniqueKey(this.appId, this.bussiness, this.oper);
                        for (String param : json.keySet()) {
                            //默认算法参数是 算法参数的唯一key+paramName
                            this.params.put(param.replace(uniqueKey, ""), json.get(param));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Two infos with the same appId, bussiness and oper give the same hash, since it is the
     * hashCode of their shared unique key.
     */
    public Integer getHash() {
        return DynamicParamModel.getUniqueKey(this.appId, this.bussiness, this.oper).hashCode();
    }

    public boolean isSingle() {
        return issingle;
    }

    public void setIssingle(boolean issingle) {
        this.issingle = issingle;
    }

    public int getEachbatchsize() {
        return eachbatchsize;
    }

    public void setEachbatchsize(int eachbatchsize) {
        this.eachbatchsize = eachbatchsize;
    }

    public String getGroupbyscoll() {
        return groupbyscoll;
    }

    public void setGroupbyscoll(String groupbyscoll) {
        this.groupbyscoll = groupbyscoll;
    }

    public boolean isStopRuning() {
        return isStopRuning;
    }

    public void setStopRuning(boolean stopRunning) {
        this.isStopRuning = stopRunning;
    }

    @Override
    public int compareTo(IntellExceOperInfo info) {
        // Orders ascending by seq; seq 2 against seq 5 yields -3, so the first sorts earlier.
        return this.getSeq() - info.getSeq();
    }

    public FailRetryStrategy getFailRetryStrategy() {
        return failRetryStrategy;
    }

    @SdkDeprecated
    public void setFailRetryStrategy(String failRetryStrategy) {
        // Defaults to IGNORE and switches only for the two known codes, so any other string keeps
        // IGNORE.
        this.failRetryStrategy = FailRetryStrategy.IGNORE;
        switch (failRetryStrategy) {
            case "tryagain":
                this.failRetryStrategy = FailRetryStrategy.TRYAGAIN;
                break;
            case "tryagainthree":
                this.failRetryStrategy = FailRetryStrategy.TRYAGAINTHREE;
                break;
            default:
        }
    }

    /**
     * Returns the live set, so changes made by the caller show up here.
     */
    public Set<Object> getFailSrcBillIds() {
        return failSrcBillIds;
    }

    /**
     * Being a set, the same failed id added twice is held once.
     */
    public void addFilSrcBillId(Object failRecordId) {
        this.failSrcBillIds.add(failRecordId);
    }

    public void addFilSrcBillId(Set<Object> failRecordIds) {
        this.failSrcBillIds.addAll(failRecordIds);
    }

    public ExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    /**
     * Every branch stores the incoming status, so the current value is always replaced.
     */
    public void setExecuteStatus(ExecuteStatus executeStatus) {
        if (ExecuteStatus.STOP == executeStatus) {
            this.executeStatus = executeStatus;
            return;
        }
        if (ExecuteStatus.PROCESSING == this.executeStatus) {
            this.executeStatus = executeStatus;
            return;
        }
        this.executeStatus = executeStatus;
        return;
    }
}
