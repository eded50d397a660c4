/*
 * Reports one business metric, fi_iep_queryid, with value 1 for the given start date and labels.
 * Any exception from the metrics service is logged, not passed to the caller.
 */
package kd.fi.iep.task;

import java.util.Date;
import java.util.Map;

import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.iep.info.IntellExceBizMetricsRecord;

public class IntellExceBizMetricsHelper {

    private static Log logger = LogFactory.getLog(IntellExceBizMetricsRecord.class);

    public static void bizMetrics(Date execstartdate, Map<String, String> labels) {
        try {
            BizMetricsServiceHelper.bizMetrics("fi_iep_queryid", execstartdate, labels, 1d);
        } catch (Exception e) {
            logger.error("BizMetrics Error", e);
        }
    }
}
