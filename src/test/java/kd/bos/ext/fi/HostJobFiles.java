/*
 * Reads a job file from the jobs directory, resolved against the working directory, and parses it
 * as a JSON object that tests can edit.
 */
package kd.bos.ext.fi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** The job files under jobs/, read so that a test can change a part of one before it runs it. */
public final class HostJobFiles {

    private HostJobFiles() {
    }

    public static JSONObject read(String name) {
        try {
            // OrderedField keeps keys in file order, so when a test serializes the edited job
            // again its sections keep their written order.
            return JSON.parseObject(new String(Files.readAllBytes(Paths.get("jobs", name)), StandardCharsets.UTF_8),
                    Feature.OrderedField);
        } catch (IOException e) {
            // A missing or unreadable file fails the test as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
