// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.trace.core;

import java.util.concurrent.Callable;

/** The tracer that carries a caller's spans over to the threads that run its tasks. */
public class InnerFactory {
    private static final InnerTracer TRACER = new InnerTracer();

    public static InnerTracer getTracer() {
        return TRACER;
    }

    public static class InnerTracer {
        /** Spans are kept per thread here and not carried over, so the task is given back as it is. */
        public <T> Callable<T> wrap(Callable<T> task) {
            return task;
        }
    }
}
