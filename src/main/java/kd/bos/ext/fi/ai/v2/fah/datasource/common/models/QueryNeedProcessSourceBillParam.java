/*
 * Parameter for finding bills that need processing: the base bill type and ids plus an array of
 * query filters. The filters are stored as given and can be replaced through the setter.
 */
package kd.bos.ext.fi.ai.v2.fah.datasource.common.models;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.orm.query.QFilter;

public class QueryNeedProcessSourceBillParam extends FahBaseSourceBillParam {
    /**
     * 查询需处理单据的过滤器
     */
    protected QFilter[] filters;

    /**
     * Uses the two-argument base constructor, so pluginRegisterParam starts null.
     */
    public QueryNeedProcessSourceBillParam(String registerBillType, Collection<Long> billPkIds, QFilter[] filters) {
        super(registerBillType, billPkIds);
        this.filters = filters;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    @Override
    public String toString() {
        return "QueryNeedProcessSourceBillParam{" + "filters=" + Arrays.toString(filters) + ", registerBillType='"
            + registerBillType + '\'' + ", billPkIds=" + billPkIds + ", pluginRegisterParam=" + pluginRegisterParam
            + '}';
    }
}
