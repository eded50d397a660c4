/*
 * Holds the inputs for one parallel run: the grouping columns, the organization column, the
 * per-batch id cap and the dataset to split. The parameter-object overload of
 * ParallelIntellExecService.execute reads these fields and passes them on unchanged. Nothing here
 * checks the values, so an unset batchSize stays 0 and unset references stay null.
 */
package kd.fi.iep.task.parallel;

import kd.bos.algo.DataSet;

public class ParallelExecuteParam {

    /**
     * 分组字段列表（多字段组合分区），如 ["org","type"]
     */
    private String[] groupbys;

    /**
     * 组织列字段名，与分组字段合并后参与分区
     */
    private String orgField;

    /**
     * 每批 params_tag 中最多缓存的 ID 数量
     */
    private int batchSize;

    /**
     * 待分区执行的查询结果数据集
     */
    private DataSet dataSet;

    public String[] getGroupbys() {
        return groupbys;
    }

    public void setGroupbys(String[] groupbys) {
        this.groupbys = groupbys;
    }

    public String getOrgField() {
        return orgField;
    }

    public void setOrgField(String orgField) {
        this.orgField = orgField;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Expected to be at least 1, because the batch splitter steps through the id list by this
     * amount.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }
}
