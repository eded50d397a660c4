// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.schedule.api;

/** The state of a job's task as its progress form hands it back: whether it ended, and its data. */
public class TaskInfo {
    private boolean taskEnd;
    private String data;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    /** Host side: the task has ended (read from the JSON text). */
    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** The text the task left as its result, or null. */
    public String getData() {
        return data;
    }

    /** Host side: the task's result text (read from the JSON text). */
    public void setData(String data) {
        this.data = data;
    }
}
