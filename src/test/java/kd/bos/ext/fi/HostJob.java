package kd.bos.ext.fi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kd.bos.host.HostLauncher;

/**
 * Runs a job file's text through the host launcher, as `mvn exec:java` does, and gives back what
 * the launcher printed.
 */
public final class HostJob {

    private HostJob() {
    }

    public static String run(String job) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new HostLauncher(new PrintStream(bytes, true, "UTF-8")).run(job);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
