// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo;

import java.io.Serializable;

/** Keeps the rows of a data set for which test is true. */
public interface FilterFunction extends Serializable {
    boolean test(Row row);
}
