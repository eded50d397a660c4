/*
 * Default no-op hooks, so a plan or executor overrides only the logs it writes; the default scheme
 * start log returns id 0.
 */
package kd.fi.iep.task;

import kd.fi.iep.info.IntellSchemeExecInfo;

/**
 * Start and end logs of a run: the plan writes the scheme's, an executor the operation's. Each
 * does nothing unless the class writes that log.
 */
public interface IExecuteLog {

    /**
     * Writes the scheme's start log and gives its id.
     */
    default long execSchemeStartLog(long intelschemaId) {
        return 0L;
    }

    default void execSchemeEndLog(IntellSchemeExecInfo schemeExecInfo) {
    }

    default void execOperStarLog() {
    }

    default void execOperEndLog() {
    }
}
