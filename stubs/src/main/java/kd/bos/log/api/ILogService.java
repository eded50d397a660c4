// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.log.api;

import java.util.List;

/** The operation log shown to users (reached through ServiceFactory, which records each call). */
public interface ILogService {
    void addBatchLog(List<AppLogInfo> logs);
}
