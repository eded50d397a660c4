/*
 * Adds nothing to DateProp except its own type; the constructor passes the field name on
 * unchanged.
 */
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.DateProp;

/**
 * 记账日期字段: a date field that holds a bill's book date. Operations on book dates find the field
 * of a bill by this type.
 */
public class BookdateProp extends DateProp {
    private static final long serialVersionUID = 1L;

    public BookdateProp(String name) {
        super(name);
    }
}
