// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

/** How a job is shown while it runs: its progress form's caption, buttons and close call-back. */
public class JobFormInfo {
    private final JobInfo jobInfo;
    private String caption;
    private CloseCallBack closeCallBack;
    private boolean canBackground;
    private boolean canStop;
    private String clickClassName;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    /** The class told when the user clicks the running job. */
    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    JobInfo getJobInfo() {
        return jobInfo;
    }

    String getCaption() {
        return caption;
    }

    CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    boolean isCanBackground() {
        return canBackground;
    }

    boolean isCanStop() {
        return canStop;
    }

    String getClickClassName() {
        return clickClassName;
    }
}
