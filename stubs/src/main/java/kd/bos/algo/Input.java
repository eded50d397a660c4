// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo;

/** A source of rows for Algo.createDataSet. */
public interface Input {
    /** Reads the rows of this input; Algo.createDataSet calls it. */
    DataSet read();
}
