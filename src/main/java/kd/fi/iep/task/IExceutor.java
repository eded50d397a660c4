/*
 * Contract for a runnable executor; by default it reports no parallel support and no parallel
 * parameters.
 */
package kd.fi.iep.task;

import kd.fi.iep.task.parallel.ParallelExecuteParam;

public interface IExceutor {

    public  void execute();

    default boolean isParallelSupported(){
        return false;
    }

    default ParallelExecuteParam getParallelParam(){
        return null;
    }
}
