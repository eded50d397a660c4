// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Collects rows, one value per field of the row meta, into a data set. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        if (values.length != meta.size()) {
            throw new IllegalArgumentException(values.length + " values for the fields " + meta);
        }
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
