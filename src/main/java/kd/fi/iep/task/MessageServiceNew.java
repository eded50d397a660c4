/*
 * Reports the end of a scheme run by writing one info line to the log; nothing is sent anywhere
 * else.
 */
package kd.fi.iep.task;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.iep.info.IntellExecDetailLog;
import kd.fi.iep.info.IntellOperSumLog;

/**
 * Tells of the end of a scheme run.
 */
public class MessageServiceNew {
    private static final Log logger = LogFactory.getLog(MessageServiceNew.class);

    public static void sendIntellShemaExecMessage(long intelschemaId, long sumLogId, List<IntellOperSumLog> operSumLogs,
                                                  List<IntellExecDetailLog> execDetailLogs) {
        // Operation summaries are printed through their toString, while detail logs are printed
        // only as a count, so a null detail list throws here.
        logger.info("智能核算方案执行结束: intelschemaId={}, sumLogId={}, operations={}, details={}", intelschemaId, sumLogId,
                operSumLogs, execDetailLogs.size());
    }
}
