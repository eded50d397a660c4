// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.operate.listop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;

/**
 * The list's import operation: opens the import dialog (form bos_import, modal, custom parameter
 * billFormId naming the list's entity).
 */
public class ImportData extends FormOperate {
    public FormShowParameter createShowParameter() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_import");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billFormId", getEntityId());
        return parameter;
    }

    @Override
    protected OperationResult invokeOperation() {
        getView().showForm(createShowParameter());
        return new OperationResult();
    }
}
