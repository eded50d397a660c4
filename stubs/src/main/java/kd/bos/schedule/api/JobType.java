// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.schedule.api;

/** When a job runs; here only at once. */
public enum JobType {
    REALTIME
}
