/*
 * Checks named task types: a stored host job runs one on its own pool, and built types carry the
 * queue size and thread count that the host's threshold allows.
 */
package kd.bos.ext.fi.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

/** Named task types: a task runs on its type's own pool with the caller's request context. */
class TaskTypeTest {

    @Test
    void aTaskRunsOnItsTypesPoolWithTheCallersContext() {
        String out = HostJob.run(HostJobFiles.read("thread-task.json"));
        // The pool's thread number depends on what ran on that pool before in this JVM.
        assertTrue(out.matches("(?s).*task max ran on fi\\.bd\\.checkItemExecutorTask-\\d+ for user 42 of account acct-7\n.*"), out);
        // The task's returned future is expected to yield 8.
        assertTrue(out.contains("returned a future of 8"), out);
    }

    @Test
    void queueSizesAreHeldToTheHostsThreshold() {
        kd.bos.unifiedthreadpool.tasktype.TaskType big = TaskType.FA_DEPRE_SPLIT.build();
        // The threshold is below 100000, and FA_DEPRE_SPLIT's queue size equals it exactly, which
        // the test name reads as the size being held to the threshold.
        assertTrue(ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD < 100000);
        assertEquals(ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD, big.getQueueSize());
        assertEquals(3, big.getThreads());
        // A type with a small queue keeps its own size, 5.
        assertEquals(5, TaskType.GL_ACCDESIGNATE_PRESET.build().getQueueSize());
    }
}
