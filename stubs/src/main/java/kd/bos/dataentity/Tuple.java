// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity;

import java.io.Serializable;

/** Two values. */
public class Tuple<T1, T2> implements Serializable {
    private static final long serialVersionUID = 1L;

    public final T1 item1;
    public final T2 item2;

    public Tuple(T1 item1, T2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ")";
    }
}
