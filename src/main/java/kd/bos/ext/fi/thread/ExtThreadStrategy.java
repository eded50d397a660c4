package kd.bos.ext.fi.thread;

/**
 * What ThreadService does with a task when the task type's queue is full.
 */
public enum ExtThreadStrategy {
    /** The submitting thread waits until the queue has room. */
    BLOCKED,
    /** The pool's default: the submit fails with a RejectedExecutionException. */
    DEFAULT
}
