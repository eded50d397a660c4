/*
 * Test helper that runs a job description through HostLauncher with its output captured in memory,
 * and returns that output as text.
 */
package kd.bos.ext.fi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.host.HostLauncher;

/**
 * Runs a job file's text through the host launcher, as `mvn exec:java` does, and gives back what
 * the launcher printed.
 */
public final class HostJob {

    private HostJob() {
    }

    /** The job as a JSON object; null values are kept. */
    public static String run(JSONObject job) {
        return run(JSON.toJSONString(job, SerializerFeature.WriteMapNullValue));
    }

    public static String run(String job) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // The stream autoflushes and writes UTF-8, which matches the decoding below, so
            // Chinese text in the transcript comes back intact.
            new HostLauncher(new PrintStream(bytes, true, "UTF-8")).run(job);
        } catch (Exception e) {
            // Any launcher exception becomes unchecked, so tests need no throws clause; the output
            // gathered so far is lost with it.
            throw new IllegalStateException(e);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
