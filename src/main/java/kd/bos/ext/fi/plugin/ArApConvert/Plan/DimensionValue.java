/*
 * An immutable key and value pair; DetailGroupData.setDimensionMap copies a list of them into its
 * map by key, and the value may be of any type or null.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

/**
 * The value of one split dimension (a detail row field) on a detail row.
 */
public class DimensionValue {
    private final String dimensionKey;
    private final Object dimensionValue;

    public DimensionValue(String dimensionKey, Object dimensionValue) {
        this.dimensionKey = dimensionKey;
        this.dimensionValue = dimensionValue;
    }

    public String getDimensionKey() {
        return dimensionKey;
    }

    public Object getDimensionValue() {
        return dimensionValue;
    }
}
