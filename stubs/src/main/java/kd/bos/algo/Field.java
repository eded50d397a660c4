// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo;

import java.io.Serializable;

/** A named, typed column of a data set. */
public class Field implements Serializable {
    private static final long serialVersionUID = 1L;

    final String name;
    final DataType type;

    public Field(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
