/*
 * Tracks a whole scheme run: how many operations exist and have finished, scheme-wide record
 * counts, the current operation's info and the percent done. State is shared by writing it as JSON
 * to a distributed cache under a key built from the scheme id. It is read back only when it was
 * last updated today. The record append methods update both the scheme totals and the current
 * IntellExceOperInfo, so setExceOperInfo must be called before them.
 */
package kd.fi.iep.info;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.util.DateUtil;
import kd.fi.iep.util.IntellCacheHelper;

public class IntellSchemeExecInfo implements Serializable {

    private static final Log LOGGER = LogFactory.getLog(IntellSchemeExecInfo.class);

    private long schemaId;

    private ExecuteStatus executeStatus;
    //是否执行中
    private boolean isProgress;

    private int percent;

    //方案总任务数
    private int operTC;
    //执行完成任务计数
    private int operTCC;


    //总须执行记录数
    private int recordTC;

    /**
     * Scheme-wide counts of succeeded records, failed records and the failCountSum total, all
     * grown by appendExecRecord.
     */
    private int recordTSC;

    private int recordTFC;

    private int recordTFSC;

    private String execDetails;

    /**
     * Jackson skips this list and execDetailLogs when serializing.
     */
    @JsonIgnore
    private List<IntellOperSumLog> operSumLogs = new ArrayList<>(4);

    @JsonIgnore
    private List<IntellExecDetailLog> execDetailLogs = new ArrayList<>(4);

    private IntellExceOperInfo exceOperInfo;
    //方案最后更新日期，如果不是同一天重新执行
    private Date lastUpdateDate;
    private Date execStartDate;


    public IntellSchemeExecInfo() {

    }
    /**
     * Starts not in progress and stamps now as the last update, which getInstance needs before it
     * will accept a cached copy.
     */
    public IntellSchemeExecInfo(long schemaId) {
        this.schemaId = schemaId;

        this.isProgress = false;
        this.lastUpdateDate = new Date();
    }

    /**
     * Returns null when nothing is cached, when the cached copy was last updated on another day,
     * or when parsing fails, in which case the failure is logged.
     */
    public static IntellSchemeExecInfo getInstance(long schemaId){
        String intellExecInfoStr = IntellCacheHelper.getDistributeCache().get(getCacheKey(schemaId));
        if(Objects.isNull(intellExecInfoStr)){
            return null;
        }
        try {
            IntellSchemeExecInfo execInfo= SerializationUtils.fromJsonString(intellExecInfoStr, IntellSchemeExecInfo.class);
            if (!DateUtil.isSameDay(execInfo.getLastUpdateDate(), new Date())) {
                return null;
            }
            return execInfo;
        } catch (Exception e) {
            LOGGER.error(e);
            return null;
        }
    }

    /**
     * Builds a progress message from the current operation and stores it in the cached JSON, then
     * restores the earlier details, so the object in memory keeps its own text. Only a positive
     * schema id is written, and a cache write failure is logged rather than thrown.
     */
    public static void execInfoWriteCache(IntellSchemeExecInfo schemeInfo) {
        IntellExceOperInfo exceOperInfo = schemeInfo.getExceOperInfo();
        String executeDetails;
        if (exceOperInfo.getOperRTC() == 0) {
            executeDetails = String.format(ResManager.loadKDString("准备执行操作“%1$s”，数据准备中。", "IntellAccountSchemaExecLogDao_6", "fi-iep-formplugin", new Object[0]), exceOperInfo.getOperName());
        } else {
            // Takes the larger of the fetched and processed counts so the total never shows fewer
            // than the rows handled; 100 fetched with 60 succeeded and 50 failed reports 110.
            int totalCount = Math.max(exceOperInfo.getOperRTC(), exceOperInfo.getOperRTSC() + exceOperInfo.getOperRTFC());
            executeDetails = String.format(ResManager.loadKDString("正在执行“%1$s”操作，共获取%2$d条数据，目前成功%3$d条，失败%4$d条。", "IntellAccountSchemaExecLogDao_1", "fi-iep-formplugin", new Object[0]), exceOperInfo.getOperName(), totalCount, exceOperInfo.getOperRTSC(), exceOperInfo.getOperRTFC());
        }
        String prevExecDetails = schemeInfo.getExecDetails();
        schemeInfo.setExecDetails(executeDetails);
        if (schemeInfo.getSchemaId() > 0L) {
            try {
                IntellCacheHelper.getDistributeCache().put(getCacheKey(schemeInfo.getSchemaId()), SerializationUtils.toJsonString(schemeInfo));
            } catch (Exception e) {
                LOGGER.info("schemeInfo: {}", schemeInfo);
                LOGGER.error(e);
            }
        }
        schemeInfo.setExecDetails(prevExecDetails);
    }

    public static void removeIntellExecInfo(long schemaId){
        IntellCacheHelper.getDistributeCache().remove(getCacheKey(schemaId));
    }

    /**
     * Scheme id 42 gives the key iep_intell_42; reads, writes and removal all go through this.
     */
    public static String getCacheKey(long schemaId) {
        return "iep_intell_"+schemaId;
    }

    public long getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(long schemaId) {
        this.schemaId = schemaId;
    }

    public ExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(ExecuteStatus executeStatus) {
        if(ExecuteStatus.STOP == executeStatus){
            this.executeStatus = executeStatus;
            return;
        }
        if (ExecuteStatus.PROCESSING == this.executeStatus){
            this.executeStatus= executeStatus;
            return;
        }
        this.executeStatus = executeStatus;
        return;
    }

    public boolean isProgress() {
        return isProgress;
    }

    public void setProgress(boolean progress) {
        isProgress = progress;
    }

    /**
     * Recomputes only when both the operation count and the current operation's fetched count are
     * nonzero; otherwise it returns the last stored or set value.
     */
    public int getPercent() {
        //执行百分比，优先计算，然后再返回
        IntellExceOperInfo operInfo = this.exceOperInfo;
        if(getOperTC() != 0 && operInfo.getOperRTC() != 0) {
            //当前方案维度百分比
            int operPercent = getOperTCC()*100 / getOperTC();
            //当前操作维度百分比
            int curOperPercent = (int) ((operInfo.getOperRTSC()+operInfo.getOperRTFC())*100.0/operInfo.getOperRTC()/getOperTC());
            // The current operation's share is its processed fraction divided by the operation
            // count. With 4 operations, 1 finished and 100 of 200 records processed, this gives 25
            // plus 12, so 37.
            this.percent = operPercent + curOperPercent;
        }
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }


    public int getRecordTC() {
        return recordTC;
    }

    /**
     * Adds to the scheme total and, through the additive setOperRTC, to the current operation's
     * fetched count.
     */
    public void appendRecordTC(int recordTC) {
        this.recordTC += recordTC;
        this.exceOperInfo.setOperRTC(recordTC);
    }

    public int getRecordTSC() {
        return recordTSC;
    }

    public int getRecordTFC() {
        return recordTFC;
    }

    public int getRecordTFSC() {return recordTFSC;}

    /**
     * Success and fail counts feed both levels; failCountSum is kept only at scheme level.
     */
    public void appendExecRecord(int successCount, int failCount, int failCountSum) {
        this.recordTSC += successCount;
        this.recordTFC += failCount;
        this.recordTFSC += failCountSum;
        this.exceOperInfo.setOperRTSC(successCount);
        this.exceOperInfo.setOperRTFC(failCount);
    }

    public String getExecDetails() {
        return execDetails;
    }

    public void setExecDetails(String execDetails) {
        this.execDetails = execDetails;
    }

    public List<IntellOperSumLog> getOperSumLogs() {
        return operSumLogs;
    }

    public void setOperSumLogs(List<IntellOperSumLog> operSumLogs) {
        this.operSumLogs = operSumLogs;
    }

    public void addOperSumLog(IntellOperSumLog operSumLog) {
        this.operSumLogs.add(operSumLog);
        return;
    }

    public List<IntellExecDetailLog> getExecDetailLogs() {
        return execDetailLogs;
    }

    public void setExecDetailLogs(List<IntellExecDetailLog> execDetailLogs) {
        this.execDetailLogs = execDetailLogs;
    }

    public void addAllExecDetailLogs(List<IntellExecDetailLog> execDetailLogs) {
        // The scheme-level cap is 10000, tested before each batch is added whole.
        if (this.execDetailLogs.size() < 10000)
            this.execDetailLogs.addAll(execDetailLogs);
    }

    public IntellExceOperInfo getExceOperInfo() {
        return exceOperInfo;
    }

    public void setExceOperInfo(IntellExceOperInfo exceOperInfo) {
        this.exceOperInfo = exceOperInfo;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateTime) {
        this.lastUpdateDate = lastUpdateTime;
    }

    public Date getExecStartDate() {
        return execStartDate;
    }

    public void setExecStartDate(Date execStartDate) {
        this.execStartDate = execStartDate;
    }

    public int getOperTC() {
        return operTC;
    }

    public void setOperTC(int operTC) {
        this.operTC = operTC;
    }

    public int getOperTCC() {
        return operTCC;
    }

    /**
     * Takes no argument and counts one more finished operation per call.
     */
    public void setOperTCC() {
        this.operTCC++;
    }

    @Override
    public String toString() {
        return "IntellExecInfo{" + "schemaId=" + schemaId + ", isProgress=" + isProgress + ", operTotC=" + operTC + ", operComC="+operTCC+ ", percent=" + percent + ", recordTotC=" + recordTC + ", recordSucC=" + recordTSC + ", recordFaiC=" + recordTFC + ", recordFaiSC=" + recordTFSC + ", execDetails='" + execDetails + '\'' + ", lastUpdateDate=" + lastUpdateDate + ", execStartDate=" + execStartDate + '}';
    }
}
