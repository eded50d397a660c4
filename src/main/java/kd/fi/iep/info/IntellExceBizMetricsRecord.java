/*
 * Times repeated query phases for one scheme and exposes the result with scheme number, entity and
 * record count as a string label map. Each recordStartTime call must come before its calQueryTime,
 * which adds the elapsed milliseconds to a running total.
 */
package kd.fi.iep.info;

import java.util.HashMap;
import java.util.Map;

public class IntellExceBizMetricsRecord {

    private long queryTime = 0;
    private long startTime = 0;

    //方案编码
    private String number;
    //数据记录总数
    private String idcount;
    //方案对应实体
    private String entity;

    public void recordStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Adds rather than replaces, so two phases of 30 ms and 50 ms give a cost of 80.
     */
    public void calQueryTime() {
        this.queryTime += System.currentTimeMillis() - startTime;
    }

    public Map<String, String> getLabels() {
        Map<String, String> labels = new HashMap<>();

        labels.put("cost", String.valueOf(getQueryTime()));
        labels.put("dataCount", this.idcount);
        labels.put("number", this.number);
        labels.put("entity", this.entity);

        return labels;
    }

    public long getQueryTime() {
        return queryTime;
    }

    public void setIdcount(String idcount) {
        this.idcount = idcount;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
