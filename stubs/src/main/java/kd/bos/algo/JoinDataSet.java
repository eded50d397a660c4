// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An inner join of two data sets, built as left.join(right).on(leftField, rightField)...
 * .select(fields).finish(). Rows match when every pair of on fields holds equal, non-null values.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String> leftFields = new ArrayList<>();
    private final List<String> rightFields = new ArrayList<>();
    private String[] selectFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        leftFields.add(leftField);
        rightFields.add(rightField);
        return this;
    }

    /** The fields of the result, each looked up in the left data set first, then in the right. */
    public JoinDataSet select(String[] fields) {
        this.selectFields = fields.clone();
        return this;
    }

    /** The joined rows: each left row in order, with each matching right row in order. */
    public DataSet finish() {
        if (leftFields.isEmpty() || selectFields == null) {
            throw new IllegalStateException("A join needs on(...) and select(...) before finish()");
        }
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        int[] leftKeys = left.indexes(leftFields.toArray(new String[0]));
        int[] rightKeys = right.indexes(rightFields.toArray(new String[0]));
        Field[] fields = new Field[selectFields.length];
        boolean[] fromLeft = new boolean[selectFields.length];
        int[] columns = new int[selectFields.length];
        for (int i = 0; i < selectFields.length; i++) {
            int index = leftMeta.indexOf(selectFields[i]);
            fromLeft[i] = index >= 0;
            columns[i] = fromLeft[i] ? index : rightMeta.fieldIndex(selectFields[i]);
            fields[i] = new Field(selectFields[i], (fromLeft[i] ? leftMeta : rightMeta).field(columns[i]).type);
        }
        Map<List<Object>, List<Object[]>> rightByKey = new HashMap<>();
        for (Object[] row : right.take()) {
            List<Object> key = DataSet.key(row, rightKeys);
            if (!key.contains(null)) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] leftRow : left.take()) {
            for (Object[] rightRow : rightByKey.getOrDefault(DataSet.key(leftRow, leftKeys), List.of())) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = fromLeft[i] ? leftRow[columns[i]] : rightRow[columns[i]];
                }
                result.add(values);
            }
        }
        return new DataSet(new RowMeta(fields), result);
    }
}
