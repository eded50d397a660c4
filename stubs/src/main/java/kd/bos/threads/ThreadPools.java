// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;

/**
 * Real threads over java.util.concurrent. Every task runs with a copy of the submitting thread's
 * RequestContext, and the worker's ThreadCache is emptied when the task ends.
 */
public class ThreadPools {
    /** Runs the task once on a new thread of that name; the thread ends with the task. */
    public static void executeOnce(String name, Runnable task) {
        new Thread(withContext(task), name).start();
    }

    /** The same as executeOnce: every task here gets the caller's context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, task);
    }

    /** A pool of that many threads (daemon threads named after the pool) and an unbounded queue. */
    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(Executors.newFixedThreadPool(threads, daemonThreads(name)));
    }

    static Runnable withContext(Runnable task) {
        RequestContext context = RequestContext.get().copy();
        return () -> {
            RequestContext.set(context);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
                ThreadCache.clear();
            }
        };
    }

    static <T> Callable<T> withContext(Callable<T> task) {
        RequestContext context = RequestContext.get().copy();
        return () -> {
            RequestContext.set(context);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
                ThreadCache.clear();
            }
        };
    }

    private static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
