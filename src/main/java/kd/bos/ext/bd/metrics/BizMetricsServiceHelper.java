/*
 * Records a metric sample by writing one info line to this class's log; nothing is aggregated,
 * stored or sent anywhere else.
 */
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Business metrics: one sample of a named metric at a time, with its labels. Samples go to the log.
 */
public class BizMetricsServiceHelper {
    private static final Log logger = LogFactory.getLog(BizMetricsServiceHelper.class);

    public static void bizMetrics(String metricName, Date time, Map<String, String> labels, double value) {
        // Each call writes exactly one line, whatever the labels hold.
        logger.info("metric {} at {} {} = {}", metricName, time, labels, value);
    }
}
