// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

/** One row of a data set. The typed getters convert the stored value; null stays null. */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.fieldIndex(field)];
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        return toLong(get(field));
    }

    public Long getLong(int index) {
        return toLong(values[index]);
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return new BigDecimal(value.toString().trim()).intValueExact();
    }

    /** Numbers are true when not zero, and text when it is "1" or "true" in any case. */
    public Boolean getBoolean(String field) {
        Object value = get(field);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** A java.util.Date (a java.sql.Timestamp or java.sql.Date is returned as it is). */
    public Date getDate(String field) {
        Object value = get(field);
        if (value == null || value instanceof Date) {
            return (Date) value;
        } else if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        } else if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        throw new IllegalArgumentException("Not a date in field " + field + ": " + value);
    }

    Object[] values() {
        return values;
    }

    private static Long toLong(Object value) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return new BigDecimal(value.toString().trim()).longValueExact();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
