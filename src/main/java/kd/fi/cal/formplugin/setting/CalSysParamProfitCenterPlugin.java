/*
 * Guards the calprofitcenter switch on the system-parameter form. When the user turns it on, the
 * code first requires a calculation org on the parent form. It then asks the remote profit-centre
 * service whether profit centres are enabled for that org, reverting the switch if not. Finally it
 * asks for confirmation: No turns the switch back off, and Yes locks it. Data that opens with the
 * switch already on is locked immediately, so once enabled it cannot be changed here.
 */
package kd.fi.cal.formplugin.setting;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class CalSysParamProfitCenterPlugin extends AbstractFormPlugin {

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("calprofitcenter".equals(key)){
            //判断组织
            boolean calProfitCenter =(boolean)getModel().getValue("calprofitcenter");
            if (calProfitCenter){
                // The org comes from the parent view's data entity, not from this form's model.
                DynamicObject orgDynamicObj  = getView().getParentView().getModel().getDataEntity().
                        getDynamicObject("orgfield");
                if (orgDynamicObj == null){
                    getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织。", "CalSysParamProfitCenterPlugin_1",
                            "bos-ext-fi", new Object[0]));
                    return;
                }
                long orgId = orgDynamicObj.getLong("id");
                Boolean flag = (Boolean)DispatchServiceHelper.invokeBizService("fi", "cal", "ProfitCenterService",
                        "enableProfitCenter", new Object[]{orgId});
                // When the service reports profit centres not enabled, the switch is reset to
                // false so the value cannot stay on.
                if (!flag){
                    getView().showErrorNotification(ResManager.loadKDString("请先至“系统参数>管理会计云>利润中心会计”路径，按集团勾选“启用利润中心”。", "CalSysParamProfitCenterPlugin_2",
                            "bos-ext-fi", new Object[0]));
                    getModel().setValue("calprofitcenter",false);
                    return;
                }
                // The callback id links this dialog to the branch in confirmCallBack.
                ConfirmCallBackListener confirmCallBacks =
                        new ConfirmCallBackListener("profitCenterConfirm", this);
                String confirmTip = ResManager.loadKDString("“启用”后不允许修改，确认启用利润中心存货核算？", "CalSysParamProfitCenterPlugin_3",
                        "bos-ext-fi", new Object[0]);
                getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default,confirmCallBacks);
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals("profitCenterConfirm")){
            // Any result other than No locks the field, so the switch can no longer be edited.
            if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())){
                getModel().setValue("calprofitcenter",false);
            }else{
                getView().setEnable(false,"calprofitcenter");
            }
        }
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Boolean profitCenter = (Boolean) getModel().getValue("calprofitcenter");
        // A stored true value disables the field on load, matching the lock applied after
        // confirmation.
        if (profitCenter){
            getView().setEnable(false,"calprofitcenter");
        }
    }
}
