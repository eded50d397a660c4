// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Rows held in memory, read once from front to back: the data set is its own iterator. Operations
 * that make a new data set (union, distinct, filter, orderBy, join, splitByGroup, addField) take
 * the rows not yet read and leave this one read to the end. copy, count and isEmpty read nothing.
 * After close every read throws.
 */
public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private List<Object[]> rows;
    private int position;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return position < rows().size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        rows = null;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** The number of rows not yet read, or of distinct non-null values of the field among them. */
    public int count(String field, boolean distinct) {
        int index = meta.fieldIndex(field);
        List<Object[]> remaining = remaining();
        if (!distinct) {
            return remaining.size();
        }
        Set<Object> values = new HashSet<>();
        for (Object[] row : remaining) {
            if (row[index] != null) {
                values.add(key(row[index]));
            }
        }
        return values.size();
    }

    /** A data set of the rows not yet read; this one is left as it is. */
    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(remaining()));
    }

    /** The rows of this data set followed by those of the other, which must have as many fields. */
    public DataSet union(DataSet other) {
        if (other.meta.size() != meta.size()) {
            throw new IllegalArgumentException("Union of " + meta + " and " + other.meta);
        }
        List<Object[]> result = new ArrayList<>(take());
        result.addAll(other.take());
        return new DataSet(meta, result);
    }

    /** The rows without repeats, where a repeat has equal values in every field; first ones kept. */
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] row : take()) {
            seen.putIfAbsent(key(row, all()), row);
        }
        return new DataSet(meta, new ArrayList<>(seen.values()));
    }

    public DataSet filter(FilterFunction function) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : take()) {
            if (function.test(new Row(meta, row))) {
                result.add(row);
            }
        }
        return new DataSet(meta, result);
    }

    /** The rows sorted ascending by the fields in turn, nulls first; equal rows keep their order. */
    public DataSet orderBy(String[] fields) {
        // This stub sorts only ascending and looks up each entry as a whole field name. The
        // platform's DataSet also accepts an entry such as "fseq desc".
        int[] indexes = indexes(fields);
        List<Object[]> result = new ArrayList<>(take());
        Comparator<Object[]> order = (a, b) -> {
            for (int index : indexes) {
                int c = compare(a[index], b[index]);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        };
        result.sort(order);
        return new DataSet(meta, result);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other);
    }

    /** One data set for each combination of values of the fields, in the order they first appear. */
    public DataSet[] splitByGroup(String[] fields) {
        int[] indexes = indexes(fields);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : take()) {
            groups.computeIfAbsent(key(row, indexes), k -> new ArrayList<>()).add(row);
        }
        List<DataSet> result = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            result.add(new DataSet(meta, group));
        }
        return result.toArray(new DataSet[0]);
    }

    /**
     * The rows with one more field, named alias. The expression is a literal (123, 123L, 1.5, 'text',
     * true, false) or the name of a field, whose value is copied.
     */
    public DataSet addField(String expression, String alias) {
        String text = expression.trim();
        int source = -1;
        Object literal;
        if (text.matches("-?\\d+[lL]")) {
            literal = Long.valueOf(text.substring(0, text.length() - 1));
        } else if (text.matches("-?\\d+")) {
            literal = Integer.valueOf(text);
        } else if (text.matches("-?\\d+\\.\\d+")) {
            literal = new BigDecimal(text);
        } else if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            literal = text.substring(1, text.length() - 1);
        } else if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            literal = Boolean.valueOf(text);
        } else {
            source = meta.fieldIndex(text);
            literal = null;
        }
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.size() + 1);
        fields[meta.size()] = new Field(alias, source < 0 ? DataType.of(literal) : meta.field(source).type);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : take()) {
            Object[] values = Arrays.copyOf(row, row.length + 1);
            values[row.length] = source < 0 ? literal : row[source];
            result.add(values);
        }
        return new DataSet(new RowMeta(fields), result);
    }

    /** The rows not yet read, without reading them. */
    List<Object[]> remaining() {
        List<Object[]> all = rows();
        return all.subList(position, all.size());
    }

    /** The rows not yet read, leaving this data set read to the end. */
    List<Object[]> take() {
        List<Object[]> taken = new ArrayList<>(remaining());
        position = rows.size();
        return taken;
    }

    int[] indexes(String[] fields) {
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = meta.fieldIndex(fields[i]);
        }
        return indexes;
    }

    private int[] all() {
        int[] indexes = new int[meta.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    private List<Object[]> rows() {
        if (rows == null) {
            throw new IllegalStateException("DataSet is closed");
        }
        return rows;
    }

    /** The values of the fields in a form where equal values are equal: 1, 1L and 1.00 match. */
    static List<Object> key(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            key.add(key(row[index]));
        }
        return key;
    }

    private static Object key(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros();
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short
                || value instanceof Byte || value instanceof BigInteger) {
            return new BigDecimal(value.toString()).stripTrailingZeros();
        } else if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros();
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Object ka = key(a);
        Object kb = key(b);
        return ((Comparable) ka).compareTo(kb);
    }
}
