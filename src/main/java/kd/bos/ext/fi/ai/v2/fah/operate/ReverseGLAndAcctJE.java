/*
 * Reverses accounting events and their entries in two passes, both of which end in modal forms
 * instead of the operation's own execution. beforeInvokeOperation requires a license module and
 * then calls checkAndInvokeReverseGlAndAcctJETask, which returns false on every path. On the first
 * pass no reverse_mode option is set, so the mode form opens. Its close callback re-invokes the
 * operation on the originating page with the returned JSON stored as reverse_mode. On that second
 * pass the confirmation is skipped and invokeReverseGlAndAcctJETask opens the task form. That
 * form's close callback reports the outcome and refreshes the page.
 */
package kd.bos.ext.fi.ai.v2.fah.operate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 冲销事件及会计分录。
 */
public class ReverseGLAndAcctJE extends DefaultEntityOperate implements ICloseCallBack {

    /**
     * Records each close callback's action id and raw returned data.
     */
    private static final Log logger = LogFactory.getLog(ReverseGLAndAcctJE.class);

    /**
     * Size handed to the base operation through getBatchSize: up to 1000 ids per batch.
     */
    private static final int batch = 1000;

    @Override
    protected boolean beforeInvokeOperation(final OperationResult result) {
        // 需要“会计事件库”应用许可
        if (!LicenseServiceHelper.getLicenseModules().contains("2FMS=8GUFGGN")) {
            final String msg = ResManager.loadKDString("没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。",
                    "ReverseGLAndAcctJE_8", "bos-ext-fi", new Object[0]);
            this.getView().showErrorNotification(msg);
            return false;
        }

        return super.beforeInvokeOperation(result) && this.checkAndInvokeReverseGlAndAcctJETask();
    }

    /**
     * For the ai_event entity, a selection is required and its ids are grouped by their actual
     * bill type. A group keyed ai_event (the old model) is refused, and so is a mix of types. The
     * surviving single type replaces the entity id, so three ids all of type X make X the entity
     * passed on. Other entities keep their own id, and their empty selection is not checked here.
     */
    boolean checkAndInvokeReverseGlAndAcctJETask() {
        final Set<Long> selectedBillIds = getSelectedBillIds();
        String realEntity = this.getEntityId();
        if ("ai_event".equals(this.getEntityId())) {
            if (selectedBillIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据，再进行“冲销事件及会计分录”操作。",
                        "ReverseGLAndAcctJE_1", "bos-ext-fi", new Object[0]));
                return false;
            }
            // 按实际单据类型分组
            final Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
            if (billTypeGroups.containsKey("ai_event")) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持旧模型的外部数据冲销事件及会计分录。", "ReverseGLAndAcctJE_2",
                        "bos-ext-fi", new Object[0]));
                return false;
            }
            if(billTypeGroups.size()>1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持选择不同的模型对应的外部数据冲销事件及会计分录。", "ReverseGLAndAcctJE_3",
                        "bos-ext-fi", new Object[0]));
                return false;
            }
            // At most one group remains at this point, so the loop just takes its key.
            for (final String billType : billTypeGroups.keySet()) {
                realEntity = billType;
            }
        }
        final String reverseMode = this.getOption().getVariableValue("reverse_mode",null);
        // First pass: the mode form gets this page's id and the operation key so its close
        // callback can re-invoke this same operation. Returning false ends this pass.
        if(reverseMode == null) {
            final FormShowParameter formShow = new FormShowParameter();
            formShow.setFormId("fah_reverse_mode");
            formShow.getCustomParams().put("pageId", this.getView().getPageId());
            formShow.getCustomParams().put("operateKey",this.getOperateKey());
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_reverse_mode"));
            this.getView().showForm(formShow);
            return false;
        }
        return invokeReverseGlAndAcctJETask(selectedBillIds, realEntity);
    }

    @Override
    public String getConfirmMessage() {
        // 已选择冲销方式时不再确认
        if(this.getOption() != null && null != this.getOption().getVariableValue("reverse_mode",null)){
            return null;
        }
        this.setConfirmTypes(ConfirmTypes.Delete);
        return ResManager.loadKDString("确定要冲销事件及会计分录吗？", "ReverseGLAndAcctJE_4", "bos-ext-fi", new Object[0]);
    }

    @Override
    protected int getBatchSize() {
        return batch;
    }

    /**
     * Hands the selection to the modal task form. It passes the ids as JSON, the resolved bill
     * type, this page's id and operation key, the isReverse flag and the chosen mode. It returns
     * false, so the operation's own execution never runs.
     */
    private boolean invokeReverseGlAndAcctJETask(Set<Long> selectedBillIds, String billType) {
        final FormShowParameter param = new FormShowParameter();
        param.setFormId("fah_build_xla_gl_tip");
        param.setCaption(ResManager.loadKDString("冲销事件及会计分录", "ReverseGLAndAcctJE_5", "bos-ext-fi", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.getCustomParams().put("ids", FahSerializeHelper.getInstance().toJSONString(selectedBillIds));
        param.getCustomParams().put("entityId", billType);
        param.getCustomParams().put("pageId", this.getView().getPageId());
        param.getCustomParams().put("operateKey",this.getOperateKey());
        param.getCustomParams().put("isReverse", "true");
        // 冲销方式
        param.getCustomParams().put("option",this.getOption().getVariableValue("reverse_mode"));
        param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_reverse_glandacct"));
        this.getView().showForm(param);
        return false;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        final Object returnData = evt.getReturnData();
        logger.info("reverseGlAndAcctJE_closedCallBack,ActionId:{}, returnData: {}", evt.getActionId(),
                returnData);
        // Dispatches on the action id set when each form was opened; unknown ids are ignored.
        switch (evt.getActionId()) {
            // 选择过账逆转方式
            case "fah_reverse_mode":
                final String data = (String) evt.getReturnData();
                // modeMap is the mode form's JSON. The whole JSON string, not one field, becomes
                // the reverse_mode option. The operation key falls back to a lookup by
                // operatorName when the map has none. Invoking it on the originating page starts
                // the second pass.
                final Map<String, Object> modeMap = FahSerializeHelper.fromJsonString(data, Map.class);
                if(modeMap!=null){
                    final String pageId = (String) modeMap.get("pageId");
                    final OperateOption option = OperateOption.create();
                    option.setVariableValue("reverse_mode", data);
                    String reverseKey = (String) modeMap.get("operateKey");
                    reverseKey = reverseKey == null ? getReverseVoucherKey((String) modeMap.get("operatorName")) : reverseKey;
                    final IFormView view = SessionManager.getCurrent().getView(pageId);
                    view.invokeOperation(reverseKey,option);
                }
                break;
            case "fah_reverse_glandacct":
                final String dataParam = (String) evt.getReturnData();
                // Nothing is shown when the task form returns no data.
                if (StringUtils.isEmpty(dataParam)) {
                    return;
                }
                final Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(dataParam, Map.class);
                if (null != map) {
                    final String error = map.get("error");
                    final String result = map.get("operationResult");
                    final IFormView view = SessionManager.getCurrent().getView(map.get("pageId"));
                    // There are three outcomes. A serialized OperationResult shows either a
                    // success notification or the result dialog, and both cases refresh the page.
                    // With no result, a non-blank error shows only a tip without refresh.
                    // Otherwise the reverse counts as a success and the page refreshes.
                    if (null != result) {
                        final OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(result,
                                OrmUtils.getDataEntityType(OperationResult.class));
                        if (opResult.isSuccess()) {
                            final String msg = ResManager.loadKDString("冲销事件及会计分录成功。", "ReverseGLAndAcctJE_6",
                                    "bos-ext-fi", new Object[0]);
                            view.showSuccessNotification(msg, 15000);
                            refreshData(view);
                        } else {
                            final String title = ResManager.loadKDString("冲销事件及会计分录", "ReverseGLAndAcctJE_7",
                                    "bos-ext-fi", new Object[0]);
                            view.showOperationResult(opResult, title);
                            refreshData(view);
                        }
                    } else {
                        if (StringUtils.isNotBlank(error)) {
                            view.showTipNotification(error);
                        }else {
                            view.showSuccessNotification(ResManager.loadKDString("冲销事件及会计分录成功。", "ReverseGLAndAcctJE_6", "bos-ext-fi", new Object[0]));
                            refreshData(view);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void refreshData(final IFormView view) {
        // A list reloads while keeping its selection; other views run their refresh operation.
        if (view instanceof IListView)
            ((IListView) view).refreshWithSelected();
        else
            view.invokeOperation("refresh");
    }

    /**
     * Returns a mutable set that may be empty and is never null; keys that are not Long are
     * skipped.
     */
    protected Set<Long> getSelectedBillIds() {
        final Set<Long> billIds = new HashSet<Long>();
        if (getView() instanceof IListView) {
            // 列表界面
            final IListView listView = (IListView) this.getView();
            for (final ListSelectedRow row : listView.getSelectedRows()) {
                if (row.getPrimaryKeyValue() instanceof Long) {
                    final Long billId = (Long) row.getPrimaryKeyValue();
                    billIds.add(billId);
                }
            }
        } else if (this.getView() instanceof IBillView) {
            // 单据界面
            final IBillView billView = (IBillView) this.getView();
            final IBillModel billModel = (IBillModel) billView.getModel();
            if (billModel.getPKValue() instanceof Long) {
                final Long billId = (Long) billModel.getPKValue();
                billIds.add(billId);
            }
        }
        return billIds;
    }

    // 查找实体中冲销事件及会计分录操作的key
    private static String getReverseVoucherKey(String entityName) {
        // 从缓存中获取元数据
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityName);
        // Falls back to this default key when no operation of the entity has the matching type.
        String operateKey = "reverseglandacctje";
        // The type match ignores case, and if several operations match, the last one's key wins.
        for (final Map<String, Object> opt : opts) {
            final String optType = (String) opt.get("type");
            if (optType.equalsIgnoreCase("reverseglandacctje"))
                operateKey =  (String) opt.get("key");
        }
        return operateKey;
    }
}
