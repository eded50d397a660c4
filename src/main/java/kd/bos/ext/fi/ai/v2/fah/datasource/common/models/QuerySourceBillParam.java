/*
 * Parameter for a bill data query. It holds per-entity query params in insertion order, which are
 * merged into one comma-joined select string and one filter array, plus optional order-by fields.
 * needSort tells whether any ordering was given.
 */
package kd.bos.ext.fi.ai.v2.fah.datasource.common.models;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class QuerySourceBillParam extends FahBaseSourceBillParam {
    /**
     * 查询的业务实体，按添加顺序保存
     */
    protected Map<String, SingleEntityQueryParam> entityQueryParams;
    /**
     * 排序字段
     */
    protected String[] orderBys;

    public QuerySourceBillParam(String registerBillType) {
        // Bill ids and plugin params both start null.
        this(registerBillType, null, null);
    }

    public QuerySourceBillParam(String registerBillType, Collection<Long> billPkIds) {
        this(registerBillType, billPkIds, null);
    }

    public QuerySourceBillParam(String registerBillType, Collection<Long> billPkIds,
        Map<String, String> pluginRegisterParam) {
        super(registerBillType, billPkIds, pluginRegisterParam);
        // A LinkedHashMap, so entities render into the select string in the order they were added.
        this.entityQueryParams = new LinkedHashMap<>(3);
    }

    @Override
    public String toString() {
        return "QuerySourceBillParam{" + "entityQueryParams=" + entityQueryParams + ", orderBys="
            + Arrays.toString(orderBys) + ", registerBillType='" + registerBillType + '\'' + ", billPkIds=" + billPkIds
            + ", pluginRegisterParam=" + pluginRegisterParam + '}';
    }

    /**
     * Drops null or invalid params (blank entity number or no select fields) and returns false for
     * them.
     */
    public boolean addEntityQueryParam(SingleEntityQueryParam entityQueryParam) {
        if (entityQueryParam == null || !entityQueryParam.isValidParam()) {
            return Boolean.FALSE;
        }
        // Adding a second param with the same entity number replaces the first but keeps the first
        // one's position.
        this.entityQueryParams.put(entityQueryParam.entityNumber, entityQueryParam);
        return Boolean.TRUE;
    }

    /**
     * Two entities rendering "billno" and "amount amt" give "billno, amount amt"; with no
     * entities, the result is the empty string.
     */
    public String getSelectString() {
        if (this.entityQueryParams == null || this.entityQueryParams.isEmpty()) {
            return "";
        }

        StringBuilder sql = new StringBuilder();
        boolean first = Boolean.TRUE;

        for (SingleEntityQueryParam entity : this.entityQueryParams.values()) {
            if (entity == null) {
                continue;
            }

            if (first) {
                first = Boolean.FALSE;
            } else {
                sql.append(", ");
            }

            sql.append(entity.getSelectString());
        }

        return sql.toString();
    }

    /**
     * Concatenates every entity's filters in entity order; it returns null rather than an empty
     * array when there are none.
     */
    public QFilter[] getFinalFilter() {
        if (this.entityQueryParams == null || this.entityQueryParams.isEmpty()) {
            return null;
        }

        List<QFilter> filters = new LinkedList<>();
        for (SingleEntityQueryParam entity : this.entityQueryParams.values()) {
            if (entity.filters == null || entity.filters.isEmpty()) {
                continue;
            }

            filters.addAll(entity.filters);
        }

        return filters.isEmpty() ? null : filters.toArray(new QFilter[0]);
    }

    public Map<String, SingleEntityQueryParam> getEntityQueryParams() {
        return entityQueryParams;
    }

    public String[] getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String[] orderBys) {
        this.orderBys = orderBys;
    }

    /**
     * True only for a non-null, non-empty orderBys array.
     */
    public boolean needSort() {
        return this.orderBys != null && this.orderBys.length > 0;
    }
}
