// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.trace;

import java.util.ArrayDeque;
import java.util.Deque;

/** Spans kept per thread: the current span is the last one opened there and not yet closed. */
public class Tracer {
    private static final ThreadLocal<Deque<TraceSpan>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TraceSpan create(String type, String name) {
        TraceSpan span = new TraceSpan();
        OPEN.get().push(span);
        return span;
    }

    /** The current span; a new one, not kept, when none is open. */
    public static TraceSpan getCurrentSpan() {
        TraceSpan span = OPEN.get().peek();
        return span == null ? new TraceSpan() : span;
    }

    static void end(TraceSpan span) {
        OPEN.get().remove(span);
    }
}
