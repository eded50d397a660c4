/*
 * Accepts a POST whose JSON body carries msg and agentInfo, with clientId and identifyId as
 * request parameters, and passes all four to the epm/epic EpicSSEService sseWebChat business
 * service. It then keeps the response open as a text/event-stream and relays whatever
 * SseCacheSubscriber finds in the cache for that identifyId. Checking and dispatch run on the
 * request thread. Only after dispatch succeeds does doAction switch to async mode and run
 * runSubscribe on a pooled thread; if async cannot start, it runs runSubscribe on the request
 * thread instead. The async listener and the pooled task share one AtomicBoolean, so whichever of
 * timeout, error or normal end comes first completes the context.
 */
package kd.bos.ext.fi.epic.websse;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.ext.fi.epic.utils.SseUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * @ClassName SSEServlet
 * @Description 用于流式输出的时候，其他地方接收同identifyId的数据进行消息填充
 */
public class SSEServlet implements ICustomApiServlet {
    private final Log log = LogFactory.getLog(SSEServlet.class);

    private static final int HTTP_METHOD_NOT_ALLOWED = 405;
    private static final int HTTP_INTERNAL_SERVER_ERROR = 500;
    private static final int WRITER_BUFFER_SIZE = 32768;
    /**
     * Six minutes is longer than the subscriber's 300-second idle limit, so an idle stream
     * normally ends inside the subscriber; a stream that keeps receiving data can still run into
     * this bound.
     */
    private static final long ASYNC_TIMEOUT_MINUTES = 6L;
    private static final String ERROR_LOG_TAG = "epm_epic_error ";

    @Override
    public String getInputParameter() {
        return null;
    }

    @Override
    public String getOutputParameter() {
        return null;
    }

    @Override
    public void doAction(HttpServletRequest request, HttpServletResponse realResponse) {
        final String accept = request.getHeader("Accept");
        final String connection = request.getHeader("Connection");
        log.info("epm_epic_SSEServlet: doAction url {}, accept: {}, connection:{}", request.getRequestURL(), accept, connection);

        // The headers are set before the method check, so a 405 reply also carries the
        // event-stream headers.
        realResponse.setContentType("text/event-stream");
        realResponse.setCharacterEncoding(StandardCharsets.UTF_8.name());
        realResponse.setHeader("Cache-Control", "no-cache");
        realResponse.setHeader("Connection", "keep-alive");
        realResponse.setHeader("Keep-Alive", "timeout=5, max=100");
        realResponse.setHeader("X-Accel-Buffering", "no");
        realResponse.addHeader("Transfer-Encoding", "chunked");
        realResponse.setHeader("Access-Control-Allow-Origin", "*");
        // Asks for no response buffering and, through X-Accel-Buffering, no proxy buffering, so
        // that events reach the client as they are written.
        realResponse.setBufferSize(0);

        // Only POST goes on; any other method gets an empty 405, with no dispatch and no stream.
        String method = request.getMethod().toUpperCase();
        switch (method) {
            case "POST":
                break;
            default:
                realResponse.setStatus(HTTP_METHOD_NOT_ALLOWED);
                return;
        }

        String clientId = request.getParameter("clientId");
        String identifyId = request.getParameter("identifyId");
        try {
            String msg;
            String agentInfo = "";
            try (InputStream in = request.getInputStream()) {
                request.setCharacterEncoding(StandardCharsets.UTF_8.name());
                // The body is read in full and decoded explicitly as UTF-8, independent of the
                // request's declared encoding.
                byte[] byteArray = IOUtil.getByteArray(in);
                String bodyInfo = new String(byteArray, StandardCharsets.UTF_8);
                log.info("epm_epic_SSEServlet:  body: {}", bodyInfo);
                // A body that does not parse to a JSON object makes this block throw, and the
                // outer catch turns that into a 500.
                JSONObject jsonObject = JSONObject.parseObject(bodyInfo);
                msg = jsonObject.getString("msg");
                agentInfo = jsonObject.getString("agentInfo");
            }

            // The checks run in the order msg, identifyId, clientId, and the first missing value
            // ends the request with a 500; agentInfo may be null or empty.
            if (StringUtils.isEmpty(msg)) {
                throw new IllegalArgumentException("msg is null");
            }
            if (StringUtils.isEmpty(identifyId)) {
                throw new IllegalArgumentException("identifyId is null");
            }
            if (StringUtils.isEmpty(clientId)) {
                throw new IllegalArgumentException("clientId is null");
            }

            Object[] params = {clientId, identifyId, msg, agentInfo};
            // Dispatch is synchronous and comes before any streaming, so if it fails the client
            // gets only the error event and no subscription starts.
            DispatchServiceHelper.invokeBizService("epm", "epic", "EpicSSEService", "sseWebChat", params);
        } catch (Exception th) {
            log.error(ERROR_LOG_TAG, th);
            realResponse.setStatus(HTTP_INTERNAL_SERVER_ERROR);
            writeErrorOnce(realResponse, th);
            return;
        }

        AsyncContext asyncContext;
        try {
            // startAsync throws IllegalStateException when the request does not support async; the
            // fallback then blocks this thread until the subscription ends.
            asyncContext = request.startAsync(request, realResponse);
        } catch (IllegalStateException ex) {
            log.warn("epm_epic_SSEServlet: async not supported, fallback to sync subscribe. {}", ex.getMessage());
            runSubscribe(realResponse, identifyId);
            return;
        }

        asyncContext.setTimeout(TimeUnit.MINUTES.toMillis(ASYNC_TIMEOUT_MINUTES));
        final String fIdentifyId = identifyId;
        // This flag is shared by the listener callbacks and the pooled task so that complete()
        // runs at most once.
        final AtomicBoolean completed = new AtomicBoolean(false);

        asyncContext.addListener(new AsyncListener() {
            @Override
            public void onComplete(AsyncEvent event) {
            }

            @Override
            public void onTimeout(AsyncEvent event) {
                log.warn("epm_epic_SSEServlet: async timeout, identifyId={}", fIdentifyId);
                safeComplete(asyncContext, completed);
            }

            @Override
            public void onError(AsyncEvent event) {
                log.error("epm_epic_SSEServlet: async error, identifyId={}", fIdentifyId, event.getThrowable());
                safeComplete(asyncContext, completed);
            }

            @Override
            public void onStartAsync(AsyncEvent event) {
            }
        });

        // The task name includes the identifyId, and the current request context is carried into
        // the pooled thread; the finally block completes the context even when runSubscribe
        // throws.
        ThreadPools.executeOnceIncludeRequestContext("epm-epic-sse-" + fIdentifyId, () -> {
            try {
                // This is the same response that was passed to startAsync.
                runSubscribe((HttpServletResponse) asyncContext.getResponse(), fIdentifyId);
            } finally {
                safeComplete(asyncContext, completed);
            }
            });
    }

    // 拉取缓存数据并输出、更新缓存状态，直到超时、异常、结束、中断
    private void runSubscribe(HttpServletResponse response, String identifyId) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8), WRITER_BUFFER_SIZE);
            // Flushing before subscribing commits the headers, so the client sees the stream open
            // before any data arrives.
            response.flushBuffer();
            // This blocks until the end flag, the idle timeout or a failure; the subscriber wraps
            // every failure in IllegalStateException, which is caught below.
            SseCacheSubscriber.subscribe(identifyId, writer);
        } catch (Exception th) {
            log.error(ERROR_LOG_TAG, th);
            try {
                // The error event follows any data already streamed, and only the fixed text is
                // sent, never the exception details.
                SseUtils.outputOnceWrite(writer, "Internal server error", "error:%s");
            } catch (IOException e) {
                log.error(ERROR_LOG_TAG, e);
            }
        } finally {
            if (writer != null) {
                try {
                    // Closing the writer also closes the response output stream, which ends the
                    // event stream in the synchronous fallback.
                    writer.close();
                } catch (IOException e) {
                    log.error(ERROR_LOG_TAG, e);
                }
            }
        }
    }

    /**
     * Writes one fixed error event; a write failure is only logged, so the 500 status set by the
     * caller remains the only signal.
     */
    private void writeErrorOnce(HttpServletResponse response, Throwable th) {
        try {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8));
            SseUtils.outputOnceWrite(writer, "Internal server error", "error:%s");
        } catch (IOException e) {
            log.error(ERROR_LOG_TAG, e);
        }
    }

    /**
     * compareAndSet lets only the first caller among timeout, error and task end call complete();
     * later callers do nothing, and an exception from complete() is only logged.
     */
    private void safeComplete(AsyncContext asyncContext, AtomicBoolean completed) {
        if (completed.compareAndSet(false, true)) {
            try {
                asyncContext.complete();
            } catch (Exception e) {
                log.error(ERROR_LOG_TAG +"complete async ", e);
            }
        }
    }
}
