/*
 * Polls a cache for the stream named by identifyId and writes the entries it finds to the client
 * writer until the stream is marked ended or stays idle too long. The key identifyId + "_runId"
 * leads to a runId, whose queued entries are popped 100 at a time. While nothing arrives, the poll
 * interval doubles from 100 ms up to 2 s, and it resets when data comes. A stopwatch restarted on
 * every batch enforces the idle limit. However the loop ends, cleanupCache drains the runId's
 * queue and deletes the runId key.
 */
package kd.bos.ext.fi.epic.websse;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kd.bos.ext.fi.epic.utils.SSECache;
import kd.bos.ext.fi.epic.utils.SseUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * SSE消息缓存订阅器 - 从缓存中拉取数据并输出到客户端
 *
 * @ClassName SseCacheSubscriber
 */
public class SseCacheSubscriber {

    private static final Log log = LogFactory.getLog(SseCacheSubscriber.class);
    /**
     * In seconds, counted since the last batch written or since the start.
     */
    private static final long TASK_MAX_TIME = 300;
    private static final long SLEEP_BASE_MS = 100L;  // 初始轮询间隔100ms
    private static final long SLEEP_MAX_MS = 2000L;  // 最大轮询间隔2s
    private static final int BATCH_SIZE = 100;

    private SseCacheSubscriber() {
        // 工具类，禁止实例化
    }

    /**
     * 订阅并处理SSE缓存消息
     */
    public static void subscribe(String identifyId, BufferedWriter writer) {
        String runId = "";
        StopWatch watch = new StopWatch();
        watch.start();
        // While idle, the sleep runs 100, 200, 400, 800, 1600 ms and then stays at 2000 ms.
        long currentSleepMs = SLEEP_BASE_MS;

        try {
            while (true) {
                // The runId is read again on every pass; until it appears, only the backoff and
                // the idle clock advance.
                runId = SSECache.getSseCache(identifyId + "_runId");
                if (StringUtils.isBlank(runId)) {
                    checkTimeout(watch, writer, identifyId);
                    TimeUnit.MILLISECONDS.sleep(currentSleepMs);
                    currentSleepMs = Math.min(currentSleepMs * 2, SLEEP_MAX_MS);
                    continue;
                }
                String[] messages = SSECache.popSseMoreData(runId, BATCH_SIZE);
                boolean hasData = messages != null && messages.length > 0;

                if (hasData) {
                    writeMessages(writer, messages);
                    // Restarting the watch makes the limit an idle limit rather than a total
                    // duration.
                    watch.reset();
                    watch.start();
                    currentSleepMs = SLEEP_BASE_MS;
                }

                // The end flag is checked only once the queue is empty. The extra pop then writes
                // up to 100 entries added after the size was read, before returning.
                int remainingSize = SSECache.getSseDataSize(runId);
                if (remainingSize <= 0) {
                    String endFlag = SSECache.getSseEnd(runId);
                    if ("end".equals(endFlag)) {
                        messages = SSECache.popSseMoreData(runId, BATCH_SIZE);
                        writeMessages(writer, messages);
                        log.info("SSE stream completed for identifyId={}", identifyId);
                        return;
                    }
                }

                checkTimeout(watch, writer, identifyId);
                // Even with entries still queued, each pass sleeps at least 100 ms, so output runs
                // at most about 100 entries per interval.
                TimeUnit.MILLISECONDS.sleep(currentSleepMs);

                // The interval backs off only after a pass that popped nothing; a pass with data
                // has already set it back to 100 ms.
                if (!hasData) {
                    currentSleepMs = Math.min(currentSleepMs * 2, SLEEP_MAX_MS);
                }
            }
        } catch (IOException e) {
            // The timeout IOException from checkTimeout also arrives here and is rethrown as a
            // write error.
            throw new IllegalStateException("Error writing to output stream", e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is wrapped, so the pooled thread
            // still sees it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("CacheSubscriber interrupted", e);
        } catch (Exception e) {
            throw new IllegalStateException("Unexpected error in CacheSubscriber", e);
        } finally {
            // The cleanup uses the last runId read, which is blank if none ever appeared.
            cleanupCache(identifyId, runId);
        }
    }

    /**
     * 写入消息
     */
    private static void writeMessages(BufferedWriter writer, String[] messages) throws IOException {
        if (messages == null || messages.length == 0){
            return;
        }

        for (String message : messages) {
            if (StringUtils.isNotBlank(message)) {
                // A null format passes each non-blank entry on unchanged, one write per entry.
                SseUtils.outputOnceWrite(writer, message, null);
            }
        }
    }

    private static void checkTimeout(StopWatch watch, BufferedWriter writer, String identifyId) throws IOException {
        // getTime truncates to whole seconds, so with the limit of 300 the check first fires at
        // 301 s of idle time.
        if (watch.getTime(TimeUnit.SECONDS) > TASK_MAX_TIME) {
            watch.stop();
            // The client gets "request timeout" as an ordinary event, and the exception that
            // follows sends control through the finally cleanup.
            SseUtils.outputOnceWrite(writer, "request timeout", null);
            log.warn("SSE stream timeout for identifyId={}", identifyId);
            throw new IOException("SSE stream timeout");
        }
    }

    /**
     * 清理缓存
     */
    private static void cleanupCache(String identifyId, String runId) {
        if (StringUtils.isNotBlank(runId)) {
            try {
                // Entries that were never sent are discarded, and the runId key is removed, so a
                // later subscribe for the same identifyId waits for a new runId.
                SSECache.popAllSseData(runId);
                SSECache.getSseEnd(runId);
                SSECache.deleteSseKey(identifyId + "_runId");
            } catch (Exception e) {
                log.warn("Failed to cleanup SSE cache for identifyId={}, runId={}", identifyId, runId, e);
            }
        } else {
            // 尝试从缓存获取runId进行清理
            String cachedRunId = SSECache.getSseCache(identifyId + "_runId");
            if (StringUtils.isNotBlank(cachedRunId)) {
                try {
                    SSECache.popAllSseData(cachedRunId);
                    SSECache.getSseEnd(cachedRunId);
                    SSECache.deleteSseKey(identifyId + "_runId");
                } catch (Exception e) {
                    log.warn("Failed to cleanup SSE cache for identifyId={}, runId={}", identifyId, cachedRunId, e);
                }
            }
        }
    }
}
