/*
 * Deletes the generated subledgers of a bill or of list rows, using a delete-style confirmation
 * that asks whether all generated subledgers should be deleted. Before running,
 * beforeInvokeOperation makes the opened bill prove it has been saved. When the confirmation
 * dialog closes with the AI_DELETE_VOUCHER_CONFIRM action, closedCallBack passes control to
 * deleteVchConfirmCallback. That method decodes the serialized operation result from the returned
 * JSON. It then reports the result on the page named in that data and refreshes the page.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.SessionManager;

/**
 * 删除子分类账
 */
public class DeleteAcctJE extends DefaultEntityOperate implements ICloseCallBack
{
    /**
     * Size handed to the base operation through getBatchSize: up to 100000 ids per batch.
     */
    private static final int batch = 100000;

    // 确认删除子分类账回调
    protected static final String AI_DELETE_VOUCHER_CONFIRM = "ai_deletevoucher_confirm";

    @Override
    protected boolean beforeInvokeOperation(final OperationResult result) {
        // The base checks run first, and the save check runs only if they pass; either returning
        // false stops the operation.
        return super.beforeInvokeOperation(result) && this.beforeDeleteCheck();
    }

    public String getConfirmMessage() {
        // Setting the confirm type before returning the text makes the prompt a delete-type
        // confirmation.
        this.setConfirmTypes(ConfirmTypes.Delete);
        return ResManager.loadKDString("确定要删除已生成的所有子分类账吗？", "DeleteAcctJE_1",
                "bos-ext-fi", new Object[0]);
    }

    protected int getBatchSize() {
        return batch;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        final String key = closedCallBackEvent.getActionId();
        // Only the confirm action is handled; any other callback id is ignored.
        if (key.equals(AI_DELETE_VOUCHER_CONFIRM))
            deleteVchConfirmCallback(closedCallBackEvent);
    }

    /**
     * Only bill views are checked: a null, blank or "0" primary key counts as unsaved, so a new
     * bill with key 0 gets a tip naming the form caption and false. List views and other views
     * pass unchecked.
     */
    boolean beforeDeleteCheck() {
        if (getView() instanceof IBillView) {
            final IBillModel billModel = (IBillModel) getView().getModel();
            final String pkValue = (billModel.getPKValue() == null) ? ""
                    : billModel.getPKValue().toString();
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先保存%1$s。", "DeleteAcctJE_0", "bos-ext-fi",
                                new Object[] { getView().getFormShowParameter().getCaption() }));
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only Long keys and skips other key types. A list view uses every selected row, and a
     * bill view uses its single key. Any other view, or a bill whose key is not a Long, yields an
     * empty set, never null.
     */
    protected Set<Long> getSelectedBillIds() {
        Set<Long> billIds = null;
        if (getView() instanceof IListView) {
            final IListView listView = (IListView) getView();

            // 1. 生成集合
            billIds = new HashSet<>(listView.getSelectedRows().size());

            // 2. 遍历选中行的 pkid
            final ListSelectedRowCollection selectedRows = listView
                    .getSelectedRows();
            for (int i = 0; i < selectedRows.size(); i++) {
                final Object pkValue = selectedRows.get(i).getPrimaryKeyValue();
                if (pkValue instanceof Long) {
                    final Long pkid = (Long) pkValue;
                    billIds.add(pkid);
                }
            }

        } else if (getView() instanceof IBillView) {
            final IBillModel billModel = (IBillModel) getView().getModel();
            final Object pkValue = billModel.getPKValue();
            if (pkValue instanceof Long) {
                final Long pkid = (Long) pkValue;
                billIds = Collections.singleton(pkid);
            }
        }
        if (billIds == null)
            billIds = Collections.emptySet();
        return billIds;
    }

    void deleteVchConfirmCallback(final ClosedCallBackEvent closedCallBackEvent) {
        final Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without data, such as a cancel, leaves the page untouched.
        if (returnData == null) return;

        @SuppressWarnings("unchecked")
        final Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString((String) returnData, Map.class);
        if (dataMap == null) return;

        // The page is resolved from the session by the pageid carried in the returned data, so
        // messages and refresh reach the page that started the deletion.
        final IFormView view = SessionManager.getCurrent().getView(dataMap.get("pageid"));

        final String operationresultdata = dataMap.get("operationresultdata");
        if (operationresultdata == null) return;

        // The result arrives as a string and is rebuilt through the ORM type of OperationResult.
        final OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(operationresultdata,
                OrmUtils.getDataEntityType(OperationResult.class));

        if (opResult.isSuccess()) {
            final String msg = ResManager.loadKDString("删除子分类账成功。", "DeleteAcctJE_2",
                    "bos-ext-fi", new Object[0]);
            view.showSuccessNotification(msg);
        } else
            view.showOperationResult(opResult);

        // A list reloads while keeping its selection; any other view runs its own refresh
        // operation.
        if (view instanceof IListView)
            ((IListView) view).refreshWithSelected();
        else view.invokeOperation("refresh");
    }
}
