/*
 * One entity's part of a query: its entity number, the select fields as pairs of source field and
 * output alias, and filters. getSelectString renders each pair as "source alias" and joins them
 * with ", ". isValidParam requires a non-blank number and at least one field.
 */
package kd.bos.ext.fi.ai.v2.fah.datasource.common.models;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

public class SingleEntityQueryParam implements Serializable {
    public String entityNumber;
    /**
     * [0]-源字段 [1]-输出别名
     */
    protected List<String[]> selectFields;
    protected List<QFilter> filters;

    public SingleEntityQueryParam(String entityNumber) {
        this.entityNumber = entityNumber;
        this.selectFields = new LinkedList<>();
        this.filters = new LinkedList<>();
    }

    @Override
    public String toString() {
        return "SingleEntityQueryParam{" + "entityNumber='" + entityNumber + '\'' + ", selectFields=" + selectFields
            + ", filters=" + filters + '}';
    }

    public boolean isValidParam() {
        return this.entityNumber != null && !this.entityNumber.trim().isEmpty() && this.selectFields != null
            && !this.selectFields.isEmpty();
    }

    /**
     * Rejects a blank source field. A null alias becomes the source field, so ("billno", null)
     * renders as "billno billno", while ("billno", "") renders as "billno".
     */
    public boolean addSelectField(String sourceField, String fieldOutputAlias) {
        if (sourceField == null || sourceField.trim().isEmpty()) {
            return Boolean.FALSE;
        }

        if (fieldOutputAlias == null) {
            fieldOutputAlias = sourceField;
        }

        return this.selectFields.add(new String[] {sourceField,
            fieldOutputAlias});
    }

    /**
     * Passes the field as its own alias, giving the same "billno billno" form.
     */
    public boolean addSelectField(String sourceField) {
        return this.addSelectField(sourceField, sourceField);
    }

    /**
     * A null filter is ignored and gives false.
     */
    public boolean addFilter(QFilter filter) {
        return filter != null ? this.filters.add(filter) : Boolean.FALSE;
    }

    /**
     * Returns null rather than an empty array when there are no filters.
     */
    public QFilter[] getFinalFilter() {
        return this.filters != null && !this.filters.isEmpty() ? this.filters.toArray(new QFilter[0]) : null;
    }

    /**
     * A null list or an empty list gives the empty string, and null pairs are skipped without
     * adding a separator.
     */
    public String getSelectString() {
        if (this.selectFields == null || this.selectFields.isEmpty()) {
            return "";
        }

        StringBuilder sql = new StringBuilder();
        boolean first = Boolean.TRUE;

        for (String[] field : this.selectFields) {
            if (field == null) {
                continue;
            }

            if (first) {
                first = Boolean.FALSE;
            } else {
                sql.append(", ");
            }

            sql.append(field[0]);
            if (StringUtils.isNotBlank(field[1])) {
                sql.append(' ').append(field[1]);
            }
        }

        return sql.toString();
    }

    public List<String[]> getSelectFields() {
        return selectFields;
    }

    /**
     * The new list replaces the old one as given; an empty list makes isValidParam false.
     */
    public void setSelectFields(List<String[]> selectFields) {
        this.selectFields = selectFields;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }
}
