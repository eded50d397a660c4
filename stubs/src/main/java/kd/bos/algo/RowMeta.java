// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The fields of a data set, in column order. Names are looked up exactly first and then ignoring
 * case, as SQL column names come back in either case.
 */
public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String getFieldName(int index) {
        return fields[index].name;
    }

    int size() {
        return fields.length;
    }

    Field field(int index) {
        return fields[index];
    }

    /** The column of the named field, or -1. */
    int indexOf(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].name.equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The column of the named field; throws when there is none. */
    int fieldIndex(String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + this);
        }
        return index;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
