// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.unifiedthreadpool.impl;

public class ThreadPoolStrategyImpl {
    /** The largest task queue a task type may ask for. */
    public static final int THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD = 10000;
}
