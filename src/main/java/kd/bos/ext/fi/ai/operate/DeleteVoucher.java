/*
 * Form operation that deletes the vouchers generated for the selected bills and reports the
 * outcome. Before it runs, it requires a saved bill on bill views and, when a system parameter is
 * on, hands off to FahOperateUtil. After it closes, failed bills are checked for completeness and
 * a confirmation form may open. closedCallBack handles that form and the fah_build_xla_gl_tip
 * action: it deserializes the returned OperationResult, shows a message and refreshes the
 * originating page.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.ext.fi.fah.dto.FahVoucherCompleteDto;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.SessionManager;

public class DeleteVoucher extends DefaultEntityOperate implements ICloseCallBack {
    /**
     * Read only through getBatchSize, so a subclass changes the batch size by overriding that
     * method.
     */
    private static final int batch = 100000;

    public DeleteVoucher(){

    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult result){
        if(!checkSaved()) {
            return false;
        }
        if(!super.beforeInvokeOperation(result)){
            return false;
        }
        return invokeBuildXlaAndGlTipTask();
    }

    protected boolean invokeBuildXlaAndGlTipTask() {
        // 系统参数 fah.vch.delete.v1.enable 开启时交由 FahOperateUtil 处理
        if (Boolean.parseBoolean(SysParamConfig.get("fah.vch.delete.v1.enable", "false"))) {
            // A missing option is replaced by a new one, so its variables map can be passed on
            // without a null check; with the parameter off the operation simply proceeds.
            OperateOption option = this.getOption();
            option = option == null ? OperateOption.create(): option;
            Map<String, String> optionMap = option.getVariables();
            return FahOperateUtil.invokeBuildXlaAndGlTipTask(this, optionMap);
        }
        return true;
    }

    /**
     * Only bill views are checked. A null, blank or "0" primary key means the bill is unsaved, so
     * a tip naming the form caption is shown and false is returned.
     */
    protected boolean  checkSaved () {
        if (this.getView() instanceof IBillView) { //bill
            IBillModel billModel = (IBillModel) this.getView().getModel();
            String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存%s。", "DeleteVoucher_0", "bos-ext-fi", new Object[]{this.getView().getFormShowParameter().getCaption()}));
                return false;
            }
        }
        return true;
    }

    protected Set<Long> getSelectedBillIds () {
       return FahOperateUtil.getSelectedBillIds(this.getView());
    }

    /**
     * Besides returning the prompt text, this sets the confirmation type to the delete style as a
     * side effect.
     */
    public String getConfirmMessage() {
        setConfirmTypes(ConfirmTypes.Delete); // NOSONAR
        return ResManager.loadKDString("确定要删除已生成的所有凭证吗？", "DeleteVoucher_1", "bos-ext-fi", new Object[0]);
    }

    @Override
    protected void afterOperationClose(OperationResult result) {
        result.getAllErrorOrValidateInfo(); // DONNOT REMOVE THIS LINE CODE
        if (result.isSuccess()) {
            super.afterOperationClose(result);
        } else {
            // Failed ids are the selection minus the successes: selecting 1, 2 and 3 with only 1
            // succeeding leaves 2 and 3. If nothing is left, the normal close runs.
            Set<Long> errorIds = getSelectedBillIds();
            errorIds.removeAll(result.getSuccessPkIds());
            if (errorIds.isEmpty()) {
                super.afterOperationClose(result);
            } else {
                // If the failed bills pass the completeness check, the normal close runs.
                // Otherwise the confirmation form opens only when some bills are reported missing,
                // and nothing is shown when that map is empty.
                FahVoucherCompleteDto vchComplete = new FahVoucherCompleteDto(errorIds, getEntityId());
                if (vchComplete.check()) {
                    super.afterOperationClose(result);
                } else {
                    if (!vchComplete.getMissBillMap().isEmpty()) {
                        // Complex properties are included, so the whole operation result survives
                        // the trip to the confirmation form as a string.
                        DataEntitySerializerOption option = new DataEntitySerializerOption();
                        option.setIncludeComplexProperty(true);
                        String op_result = DataEntitySerializer.serializerToString(result, option);
                        FormShowParameter formShow = new FormShowParameter();
                        formShow.setFormId("ai_deletevoucher_confirm");
                        formShow.setCustomParam("opresult", op_result);
                        formShow.setCustomParam("sourceId", SerializationUtils.toJsonString(getSelectedBillIds()));
                        formShow.setCustomParam("entityname", getEntityId());
                        // The page id lets the callback find this view again in the session after
                        // the modal closes; the action id routes the close event to the matching
                        // case below.
                        formShow.getCustomParams().put("pageid", this.getView().getPageId());
                        formShow.getOpenStyle().setShowType(ShowType.Modal);
                        formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ai_deletevoucher_confirm"));
                        this.getView().showForm(formShow);
                    }
                }
            }
        }
    }

    /**
     * 获取批量大小
     */
    protected int getBatchSize() {
        return batch;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String key =closedCallBackEvent.getActionId();
        switch (key) {
            case "ai_deletevoucher_confirm":
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    Map<String, String> dataMap = SerializationUtils.fromJsonString((String) returnData, Map.class);
                    if (dataMap != null) {
                        // The view is resolved from the page id the form sends back, so the
                        // message and the refresh land on the page that started the delete.
                        IFormView view = SessionManager.getCurrent().getView(dataMap.get("pageid"));
                        String operationresultdata = dataMap.get("operationresultdata");
                        if (operationresultdata != null) {
                            OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(operationresultdata, OrmUtils.getDataEntityType(OperationResult.class));
                            if (opResult.isSuccess()) { // 删除成功
                                String msg = ResManager.loadKDString("删除凭证成功。", "DeleteVoucher_4", "bos-ext-fi", new Object[0]);
                                view.showSuccessNotification(msg);
                            } else {
                                view.showOperationResult(opResult);
                            }
                            refreshData(view);
                        }
                    }
                }
                break;
            case "fah_build_xla_gl_tip":
                String data = (String) closedCallBackEvent.getReturnData();
                if (data != null) {
                    Map<String, String> map = FahSerializeHelper.fromJsonString(data, Map.class);
                    if (map != null) {
                        String error = map.get("error");
                        String or = map.get("operationResult");
                        IFormView currentView = SessionManager.getCurrent().getView(map.get("pageId"));
                        // A serialized operation result takes priority over an error text; when
                        // neither is present, nothing is shown.
                        if (or != null) {
                            OperationResult opResult = (OperationResult) DataEntitySerializer.deSerializerFromString(or, OrmUtils.getDataEntityType(OperationResult.class));
                            this.showResult(currentView, opResult);
                        } else if (StringUtils.isNotBlank(error)) {
                            currentView.showTipNotification(error);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * On success, the count of bills that needed no voucher is read from custom data and
     * subtracted from the success count, clamped at zero. With 5 successes and 2 such bills, the
     * message is "3 deleted, 2 need no generation". With 5 and 5, only the no-generation message
     * is shown, and with none the plain success message. The view is refreshed in every case.
     */
    public void showResult(IFormView currentView, OperationResult operationResult) {
        if (operationResult.isSuccess()) {
            int totalSuccess = operationResult.getSuccessPkIds().size();
            int noPushBillCount = this.parseNoPushBillCount(operationResult);
            int deletedSuccess = Math.max(totalSuccess - noPushBillCount, 0);
            String successMsg;
            if (noPushBillCount <= 0) {
                successMsg = ResManager.loadKDString("删除凭证成功。", "DeleteVoucher_4", "bos-ext-fi");
            } else if (deletedSuccess <= 0) {
                successMsg = String.format(ResManager.loadKDString("%1$s张无需生成，仅删除事件数据。", "DeleteVoucher_5", "bos-ext-fi"), noPushBillCount);
            } else {
                successMsg = String.format(ResManager.loadKDString("%1$s张删除成功，%2$s张无需生成，仅删除事件数据。", "DeleteVoucher_6", "bos-ext-fi"), deletedSuccess, noPushBillCount);
            }
            currentView.showSuccessNotification(successMsg, 15000);
        } else {
            String opName = ResManager.loadKDString("删除凭证", "DeleteVoucher_3", "bos-ext-fi");
            currentView.showOperationResult(operationResult, opName);
        }
        refreshData(currentView);
    }

    /**
     * Reads fahNotPushVchCount from custom data. A missing map, a blank value or non-numeric text
     * all count as 0, so a bad value falls back to the plain success message.
     */
    private int parseNoPushBillCount(OperationResult operationResult) {
        Map<String, String> customData = operationResult.getCustomData();
        if (customData == null) {
            return 0;
        } else {
            String value = customData.get("fahNotPushVchCount");
            if (StringUtils.isBlank(value)) {
                return 0;
            } else {
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
    }

    /**
     * 刷新数据
     * @param view
     */
    private void refreshData(IFormView view) {
        FahOperateUtil.refreshData(view);
    }

}
