// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.unifiedthreadpool.tasktype;

/** A named kind of task: its priority, how many threads run it and how many may wait. */
public class TaskType {
    private final String name;
    private final Priority priority;
    private final int threads;
    private final int queueSize;

    /** Only ThreadLimitedModel.NUMBER exists, so threads is always a plain thread count. */
    public TaskType(String name, Priority priority, ThreadLimitedModel threadLimitedModel, int threads, int queueSize) {
        this.name = name;
        this.priority = priority;
        this.threads = threads;
        this.queueSize = queueSize;
    }

    public String getName() {
        return name;
    }

    public Priority getPriority() {
        return priority;
    }

    public int getThreads() {
        return threads;
    }

    public int getQueueSize() {
        return queueSize;
    }
}
