/*
 * Decides whether a scheme run must stop, from three sources. The first is a status already set to
 * STOP. The second is a stop flag in the fi-iep distributed cache, keyed by scheme id. The third,
 * for AUTO runs only, is a daily stop window. Once isStopExcute returns true it marks the scheme
 * info STOP, so later checks return at once without reading the cache. While the flag stays in the
 * cache, every fresh check of that scheme returns true, until removeStopFlag deletes it.
 */
package kd.fi.iep.util;

import java.time.LocalTime;

import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.enums.ExecuteType;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.info.IntellSchemeExecInfo;

public class IntellExecuteUtil {

    /**
     * Cache key of the stop flag a user sets on a running scheme.
     */
    private static String getStopFlagKey(long intelschemaId) {
        // Example: scheme 42 gives "iep_intell_stop_42".
        return "iep_intell_stop_" + intelschemaId;
    }

    /**
     * The Long is unboxed for the key, so a null id throws.
     */
    public static void removeStopFlag(Long intelschemaId) {
        IntellCacheHelper.getDistributeCache().remove(getStopFlagKey(intelschemaId));
    }

    /**
     * Whether the run must stop now: it is already stopping, a user set the stop flag, or an
     * automatic run has reached the scheme's stop window. The window runs from the stop start to the
     * stop end time, in seconds after midnight, over midnight when the start is the later one; there
     * is none when either is unset or both are equal. A stop sets the scheme and its current
     * operation to STOP.
     */
    public static boolean isStopExcute(IntellSchemeExecInfo schemeExecInfo) {
        if (ExecuteStatus.STOP == schemeExecInfo.getExecuteStatus()) {
            return true;
        }
        IntellExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
        // Only the flag's presence counts, not its value. The window check needs the current
        // operation, so without one only the flag can stop the run.
        boolean stop = IntellCacheHelper.getDistributeCache().get(getStopFlagKey(schemeExecInfo.getSchemaId())) != null
                || (exceOperInfo != null && ExecuteType.AUTO == exceOperInfo.getExecuteType()
                && isInStopWindow(exceOperInfo.getStopStartTime(), exceOperInfo.getStopEndTime()));
        if (stop) {
            // Marked on the shared scheme info so that the early return above answers every later
            // check.
            schemeExecInfo.setExecuteStatus(ExecuteStatus.STOP);
            if (exceOperInfo != null) {
                exceOperInfo.setExecuteStatus(ExecuteStatus.STOP);
            }
        }
        return stop;
    }

    private static boolean isInStopWindow(Integer start, Integer end) {
        if (start == null || end == null || start.equals(end)) {
            return false;
        }
        // Uses local time in the JVM default zone. Example: start 79200 and end 21600 wrap
        // midnight, so 82800 and 3600 fall inside the window and 43200 does not. Start 3600 and
        // end 7200 include 3600 and exclude 7200.
        int now = LocalTime.now().toSecondOfDay();
        return start < end ? now >= start && now < end : now >= start || now < end;
    }
}
