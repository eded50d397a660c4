/*
 * A serializable carrier with no fields; MessageServiceNew logs only how many of them a run has.
 */
package kd.fi.iep.info;

import java.io.Serializable;

/**
 * One bill's result within a run, as the run's messages carry it.
 */
public class IntellExecDetailLog implements Serializable {
    private static final long serialVersionUID = 1L;
}
