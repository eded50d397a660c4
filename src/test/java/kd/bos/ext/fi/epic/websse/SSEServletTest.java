/*
 * Tests the chat stream servlet through fixture jobs. The servlet dispatches the question to the
 * chat service, which fills SSECache under a run id mapped from the identify id. The servlet then
 * streams the cached chunks to the client as an event stream until the run is marked ended. Other
 * cases cover an answer written while the client waits, a missing id and a non-POST method.
 */
package kd.bos.ext.fi.epic.websse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.ext.fi.epic.utils.SSECache;

/** The chat stream: the chat service fills the cache, the servlet streams it to the client. */
public class SSEServletTest {

    /** A chat service that answers in two parts while the client already waits, then ends the run. */
    public static Function<Object[], Object> answeringLater() {
        // args[1] is read as the identify id. The call returns null at once, and a thread fills
        // the cache later, so the servlet must already be waiting.
        return args -> {
            String identifyId = (String) args[1];
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                    // The first chunk is pushed before the identify id is mapped to run-9, so data
                    // is waiting as soon as the run becomes known.
                    SSECache.pushSseData("run-9", "data: first\n\n");
                    SSECache.setSseCache(identifyId + "_runId", "run-9", 60);
                    Thread.sleep(300);
                    SSECache.pushSseData("run-9", "data: second\n\n");
                    // Marking run-9 ended lets the stream finish after both chunks.
                    SSECache.setSseEnd("run-9");
                } catch (InterruptedException e) {
                    // Restores the interrupt flag.
                    Thread.currentThread().interrupt();
                }
            }).start();
            return null;
        };
    }

    @Test
    void theAnswerInTheCacheIsStreamedToTheClient() {
        String out = HostJob.run(HostJobFiles.read("misc-sse-chat.json"));
        // The web id, chat id, question and options are dispatched, and the reply is 200 with
        // event-stream headers.
        assertTrue(out.contains("""
            dispatched epm/epic/EpicSSEService/sseWebChat["web-7","chat-42","本月应收账款余额是多少？","{\\"agent\\":\\"finance\\"}"]
            status 200 headers {"Content-Type":"text/event-stream","Character-Encoding":"UTF-8","Cache-Control":"no-cache",\
            """), out);
        assertTrue(out.contains("""
            body "data: {\\"text\\":\\"本月\\"}\\n\\ndata: {\\"text\\":\\"应收余额为 1,250,000.00 元\\"}\\n\\n"
            """), out);
    }

    @Test
    void anAnswerWrittenWhileTheClientWaitsArrivesWhole() {
        JSONObject job = HostJobFiles.read("misc-sse-chat.json");
        // Dropping the prefilled cache and replying through answeringLater makes the answer arrive
        // only while the client waits.
        job.getJSONObject("http").remove("cache");
        job.put("replies", JSONArray.parseArray("""
            [{"cloud": "epm", "app": "epic", "service": "EpicSSEService", "method": "sseWebChat",
              "reply": {"call": {"class": "kd.bos.ext.fi.epic.websse.SSEServletTest", "method": "answeringLater"}}}]"""));
        String out = HostJob.run(job);
        assertTrue(out.contains("body \"data: first\\n\\ndata: second\\n\\n\""), out);
    }

    @Test
    void aRequestWithoutItsIdsFailsWithAServerErrorAndOnlyPostIsServed() {
        JSONObject job = HostJobFiles.read("misc-sse-chat.json");
        // Without identifyId the servlet answers 500 and dispatches nothing. A GET then gets 405
        // with an empty body.
        job.getJSONObject("http").getJSONObject("params").remove("identifyId");
        String out = HostJob.run(job);
        assertTrue(out.contains("status 500 ") && out.contains("body \"error:Internal server error\""), out);
        assertFalse(out.contains("dispatched"), out);
        job.getJSONObject("http").put("method", "GET");
        out = HostJob.run(job);
        assertTrue(out.contains("status 405 ") && out.contains("body \"\""), out);
    }
}
