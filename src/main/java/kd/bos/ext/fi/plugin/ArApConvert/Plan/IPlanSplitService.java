/*
 * Its one method returns the plan rows built from the bill.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;

/**
 * Splits a finance bill's detail rows into plan rows.
 */
public interface IPlanSplitService {

    List<PlanRowData> execute();
}
