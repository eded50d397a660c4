// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Rows kept under a cache key (see Algo.getCacheDataSet). */
public class CachedDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /**
     * A new data set over all the cached rows. The rows stay cached, so every call gets them all;
     * the flag changes nothing here.
     */
    public DataSet toDataSet(Algo algo, boolean flag) {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
