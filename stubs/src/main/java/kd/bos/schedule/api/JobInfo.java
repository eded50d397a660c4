// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

/** A job to run: the app and task class that run it, who runs it and its parameters. */
public class JobInfo {
    private String appId;
    private JobType jobType;
    private LocaleString name;
    private long runByUserId;
    private Lang runByLang;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    /** The job's id; the callers give a random one, which is not kept here. */
    public void setId(String id) {
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setlName(LocaleString name) {
        this.name = name;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /** Host side: the job in one line. */
    @Override
    public String toString() {
        return (name == null ? null : name.getLocaleValue()) + ": " + jobType + " task " + taskClassname + " of app "
                + appId + " run by user " + runByUserId + " (" + runByLang + ")";
    }

    /** Host side: the job's parameters. */
    public Map<String, Object> getParams() {
        return params;
    }
}
