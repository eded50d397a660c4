// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** A pool made by {@link ThreadPools}; its tasks run with the submitter's RequestContext. */
public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(ThreadPools.withContext(task));
    }
}
