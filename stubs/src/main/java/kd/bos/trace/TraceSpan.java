// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/** One timed span of work, opened by Tracer.create and ended by close. */
public class TraceSpan implements AutoCloseable {
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan() {
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    /** Milliseconds since the span was opened. */
    public long getCost() {
        return System.currentTimeMillis() - start;
    }

    @Override
    public void close() {
        Tracer.end(this);
    }
}
