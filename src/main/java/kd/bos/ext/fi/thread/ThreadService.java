/*
 * Keeps a static map of executors and routes every submit through it, so tasks of one type name
 * share one fixed-size pool. submit wraps the task so that the worker thread carries the
 * submitter's request context only while the task runs. createPool reads the platform task type
 * and picks the queue, the full-queue handler and the thread priority. It then builds the executor
 * with daemon threads from threadFactory.
 */
package kd.bos.ext.fi.thread;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * Runs tasks on one thread pool per task type name. The pool is made on the first submit of its
 * type, from TaskType.build(): that many threads, a queue of that size, and the thread priority
 * from the level (first runs above normal, third at normal, fifth below). When the queue is full,
 * BLOCKED makes the submitting thread wait for room and DEFAULT rejects the task.
 */
public final class ThreadService {
    /**
     * Keyed by name only: the first TaskType seen for a name fixes the pool's settings, and later
     * types with the same name reuse that pool whatever they build.
     */
    private static final Map<String, ThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

    private ThreadService() {
    }

    /**
     * Submits the task under the task type. The worker runs it with a copy of ctx as its
     * RequestContext (a fresh default context when ctx is null) and drops the context afterwards.
     */
    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext ctx) {
        // computeIfAbsent on the concurrent map creates at most one pool per name, even when two
        // threads submit at once.
        ThreadPoolExecutor pool = POOLS.computeIfAbsent(type.getName(), name -> createPool(type));
        // The copy is made on the submitting thread before the task waits in the queue, so later
        // changes to ctx do not reach the task.
        RequestContext workerContext = ctx == null ? null : ctx.copy();
        return pool.submit(() -> {
            RequestContext.set(workerContext);
            try {
                return task.call();
            } finally {
                // Clearing in finally keeps a pooled thread from carrying this context into its
                // next task, even when the task throws.
                RequestContext.set(null);
            }
        });
    }

    private static ThreadPoolExecutor createPool(TaskType type) {
        kd.bos.unifiedthreadpool.tasktype.TaskType platformType = type.build();
        int threads = platformType.getThreads();
        int queueSize = platformType.getQueueSize();
        // A queue size of 0 or less leaves no waiting room: a task is handed straight to a thread.
        BlockingQueue<Runnable> queue = queueSize > 0 ? new LinkedBlockingQueue<>(queueSize) : new SynchronousQueue<>();
        RejectedExecutionHandler whenFull = type.getExtStrategy() == ExtThreadStrategy.BLOCKED
                ? ThreadService::waitForRoom
                : new ThreadPoolExecutor.AbortPolicy();
        // Level 1 gives 5 + 3 - 1 = 7, level 3 gives 5 and level 5 gives 3.
        int priority = Thread.NORM_PRIORITY + 3 - platformType.getPriority().getLevel();
        // Core and maximum sizes are equal, so the pool never grows past threads; threads are
        // created as tasks arrive, and extra tasks wait in the queue.
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, queue,
                threadFactory(platformType.getName(), priority), whenFull);
    }

    private static void waitForRoom(Runnable task, ThreadPoolExecutor pool) {
        if (pool.isShutdown()) {
            throw new RejectedExecutionException("Thread pool is shut down");
        }
        try {
            // put blocks the submitting thread until a worker frees room; with a SynchronousQueue
            // it waits until a worker takes the task directly.
            pool.getQueue().put(task);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the caller still see the interruption after the
            // rejection.
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException("Interrupted while waiting for room in the queue", e);
        }
    }

    /** Daemon threads named after the task type, so an idle pool does not keep the process alive. */
    private static ThreadFactory threadFactory(String name, int priority) {
        // Each pool has its own counter, so thread names run name-1, name-2 and so on.
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            thread.setPriority(priority);
            return thread;
        };
    }
}
