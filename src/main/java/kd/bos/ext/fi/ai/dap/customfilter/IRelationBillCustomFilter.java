package kd.bos.ext.fi.ai.dap.customfilter;

import kd.bos.orm.query.QFilter;

/**
 * An extra filter on the bills listed as related to a voucher.
 */
public interface IRelationBillCustomFilter {

    /** The filter for bills of the entity, or null when they are not filtered. */
    QFilter getRelationBillCustomFilter(String entityName);
}
