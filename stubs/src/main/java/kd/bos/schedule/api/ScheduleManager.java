// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.schedule.api;

/** The host's schedule service (see ServiceFactory). */
public interface ScheduleManager {
    void disableSchedule(String scheduleId);
}
