// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** The messages that validators put on the bills of one operation. */
public class ValidateResultCollection {
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    /** Host side: adds a validator's message. */
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    /** Host side: all messages, in the order they were added. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    /** Host side: the ids of the bills that have a message of level Error or FatalError. */
    public Set<Object> getFailedPkIds() {
        Set<Object> ids = new LinkedHashSet<>();
        for (OperateErrorInfo info : errorInfos) {
            if (!ErrorLevel.Warning.name().equals(info.getErrorLevel())) {
                ids.add(info.getPkValue());
            }
        }
        return ids;
    }
}
