// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.unifiedthreadpool.tasktype;

/** How a task type's thread limit is read: NUMBER makes it a plain thread count. */
public enum ThreadLimitedModel {
    NUMBER
}
