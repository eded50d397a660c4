// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Makes in-memory data sets, and keeps data sets under cache keys. */
public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    /** The rows of all the inputs, one input after another; the inputs must have as many fields. */
    public DataSet createDataSet(Input[] inputs) {
        if (inputs.length == 0) {
            throw new IllegalArgumentException("No inputs for " + algoKey);
        }
        DataSet result = inputs[0].read();
        for (int i = 1; i < inputs.length; i++) {
            result = result.union(inputs[i].read());
        }
        return result;
    }

    /** The data set kept under the key; throws when there is none. */
    public static CachedDataSet getCacheDataSet(String key) {
        CachedDataSet cached = key == null ? null : CACHE.get(key);
        if (cached == null) {
            throw new IllegalArgumentException("No cached data set under key " + key);
        }
        return cached;
    }

    /** Host side: keeps the rows of the data set not yet read under the key (the data set is not read). */
    public static void putCacheDataSet(String key, DataSet dataSet) {
        CACHE.put(key, new CachedDataSet(dataSet.getRowMeta(), new ArrayList<>(dataSet.remaining())));
    }
}
