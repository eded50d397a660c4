/*
 * Reads a plan split scheme's dimension keys into a new list.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Plan split schemes: a scheme lists its dimensions in its rows "entry", each a detail row field
 * key in "dimension".
 */
public class PlanSplitSchemeServiceHelper {

    private PlanSplitSchemeServiceHelper() {
    }

    /** The scheme's dimensions in row order, in a list the caller may change. */
    public static List<String> getDimensionsByScheme(DynamicObject scheme) {
        List<String> dimensions = new ArrayList<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entry")) {
            // Duplicate and null dimension values are kept as they are; an empty entry collection
            // gives an empty list.
            dimensions.add(row.getString("dimension"));
        }
        return dimensions;
    }
}
