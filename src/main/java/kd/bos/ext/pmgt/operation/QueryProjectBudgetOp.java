/*
 * Opens the project budget report for one bill as a modal dialog. Before the operation runs, a
 * list view must have exactly one selected row or the operation is cancelled with a tip; a form
 * view passes straight through. After the operation, the bill is reloaded and handed to the report
 * form through custom parameters, together with its entity number, so the report can rebuild the
 * bill entity.
 */
package kd.bos.ext.pmgt.operation;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public class QueryProjectBudgetOp extends FormOperate {

	@Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (this.getView() instanceof IListView) {
            IListView listView = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // A null selection or any count other than one is rejected; returning false stops the
            // operation, so afterInvokeOperation never runs with zero or several selected rows.
            if (selectedRows == null || selectedRows.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("只能选择一张单据。", "QueryProjectBudgetOp_0", "bos-ext-fi"));
                return false;
            }
        }
        return true;
    }

    @Override
	protected void afterInvokeOperation(OperationResult opResult) {
        String formId = "pmbs_projectbudgetview";

        // 设置报表参数
        ReportShowParameter showParameter = new ReportShowParameter();
        // 设置报表标识
        showParameter.setFormId(formId);

        // 设置自定义参数
        HashMap<String, Object> params = new HashMap<>();

        // 1、设置单据实体标识
        String entityId = this.getEntityId();
        // entityNumber and dataEntity are the custom parameter keys passed to the report; the
        // serialized bill is produced against the same entity type dt that is looked up from this
        // entity number.
        params.put("entityNumber", entityId);

        // 2、序列化单据数据，构建子报表单据实体
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
        // The bill is loaded again by primary key and serialized as a one-element array, so the
        // report builds its entity from stored data. On a list it is the selected row's bill.
        Object pkValue = getView() instanceof IListView ? ((IListView) getView()).getSelectedRows().get(0).getPrimaryKeyValue()
                : getView().getModel().getDataEntity().getPkValue();
        // Loading by primary key means the report sees the stored bill, not unsaved edits in the
        // form.
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(pkValue,  dt);
        params.put("dataEntity", DynamicObjectSerializeUtil.serialize(new Object[] {dataEntity}, dt));

        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }
}
