// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.schedule.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Runs a job with a progress form. No task class runs here: the job's progress form ("jobform")
 * opens modal on the view with the job and its parameters as custom parameters, and the host closes
 * it with the task's outcome, which goes to the job's close call-back.
 */
public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("jobform");
        parameter.setCaption(info.getCaption());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("job", info.getJobInfo().toString());
        parameter.setCustomParam("params", info.getJobInfo().getParams());
        parameter.setCustomParam("clickClassName", info.getClickClassName());
        parameter.setCustomParam("canBackground", info.isCanBackground());
        parameter.setCustomParam("canStop", info.isCanStop());
        parameter.setCloseCallBack(info.getCloseCallBack());
        view.showForm(parameter);
    }
}
