package kd.bos.ext.fi.epic.utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;

import kd.bos.dataentity.utils.StringUtils;

/**
 * sse的书写工具
 */
public final class SseUtils {

    private SseUtils() {
        // 工具类
    }

    /**
     * 输出一次数据到前端
     *
     * @param outputStream  输出流
     * @param msg           数据
     * @param format        格式
     * @throws IOException  IO异常
     */
    public static void outputOnce(ServletOutputStream outputStream, String msg, String format) throws IOException {
        // A non-empty format must hold one %s for msg. For example, "data: %s\n\n" with "hi" gives
        // "data: hi\n\n".
        if (!StringUtils.isEmpty(format)) {
            msg = String.format(format, msg);
        }
        // The message is flushed after every write so the client receives each event at once.
        outputStream.write(msg.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    /**
     * 输出一次数据到前端
     *
     * @param writer        输出流
     * @param msg           数据
     * @param format        格式
     * @throws IOException  IO异常
     */
    public static void outputOnceWrite(BufferedWriter writer, String msg, String format) throws IOException {
        if (!StringUtils.isEmpty(format)) {
            msg = String.format(format, msg);
        }
        // The encoding is whatever the writer was built with.
        writer.write(msg);
        writer.flush();
    }
}
