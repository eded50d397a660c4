/*
 * Adds false-trade risk screening to bill forms and bill lists, and shows its results. After data
 * binding on a bill form, it opens the risk panel when screening is enabled for the entity and the
 * bill status is not "A". Before a submit, audit, donothing or committobe operation, it collects
 * the ids of the current or selected bills and asks PsaRiskTradeWarnHelper for the screening setup
 * for that entity and operate key. Depending on that setup, it blocks the operation, screens
 * synchronously and shows the panel and warnings, or starts asynchronous screening.
 */
package kd.bos.ext.fi.psa.faketran.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.fi.psa.faketran.enums.RiskControlModel;
import kd.bos.ext.fi.psa.faketran.helper.PsaRiskTradeWarnHelper;
import kd.bos.ext.fi.psa.faketran.helper.RiskFloatHelper;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.bill.BillView;

public class PsaRiskTradeWarnPlugin extends AbstractFormPlugin {

    /**
     * These are matched against the operation type from op.getType(), not the operate key; the
     * operate key is passed separately to the helper lookup.
     */
    private final static List<String> OP_TYPE_LIST = Arrays.asList("submit", "audit", "donothing","committobe");

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 列表页面不显示悬浮面板
        if (e.getSource() instanceof BillList || e.getSource() instanceof IListView) {
            return;
        }
        // 获取实体标识
        String entityName = this.getView().getModel().getDataEntityType().getName();
        // 单据状态
        String billStatus = (String) this.getModel().getValue("billstatus");
        // A bill with status "A" returns before the helper is consulted, so it never gets the
        // panel when its data is bound.
        if ("A".equals(billStatus)) {
            return;
        }
        // 判断是否开启虚假贸易防控
        boolean warningData = PsaRiskTradeWarnHelper.enableRiskTradeWarn(entityName);
        if (warningData) {
            // 构建动态表单
            Long billId = this.getModel().getDataEntity().getLong("id");
            showRiskFloatForm(entityName,billId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate) source;
            // Set only on the list branch; it later stops a list page from opening the single-bill
            // panel after synchronous screening.
            boolean isListPage =false;
            if (OP_TYPE_LIST.contains(op.getType())) {
                IFormView view = this.getView();
                List<Long> selId = new ArrayList<>(16);
                String entityName;
                if (view instanceof BillView) {
                    entityName = view.getModel().getDataEntityType().getName();
                    selId.add(this.getModel().getDataEntity().getLong("id"));
                }else {
                    isListPage = true;
                    // On a list, ids come from the selected rows of the "billlistap" control and
                    // duplicates are dropped, so two selected rows of one bill give a one-element
                    // list and still pass the synchronous single-row check.
                    BillList billList = (BillList)this.getView().getControl("billlistap");
                    entityName = billList.getEntityId();
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    if(selectedRows.size()>0){
                        selId.addAll(selectedRows.stream().map(s -> (Long) s.getPrimaryKeyValue()).distinct().collect(Collectors.toList()));
                    }
                }
                String operateKey = op.getOperateKey();
                Map<String, Object> riskTradeWarnMap = PsaRiskTradeWarnHelper.getRiskTradeWarn(entityName,operateKey);
                // With no setup for this entity and operate key, no screening happens and the
                // operation goes ahead unchanged.
                if(riskTradeWarnMap == null || riskTradeWarnMap.isEmpty()){
                    return;
                }

                // Missing keys default to false, so a map without "enable" or "execute" ends
                // screening here.
                boolean isEnable = (boolean) riskTradeWarnMap.getOrDefault("enable",false);
                // 操作不存在时，不用执行后续判断
                boolean isExecute = (boolean) riskTradeWarnMap.getOrDefault("execute",false);
                boolean isSync = (boolean) riskTradeWarnMap.getOrDefault("sync",false);
                // 未开启或者不执行，return不做后续处理
                if(!isEnable || !isExecute){
                    return;
                }
                try {
                    //同步场景且勾选数量多于1条的情况不允许操作
                    if (isSync && selId.size()>1){
                        String message = ResManager.loadKDString("虚假贸易筛查配置包含控制方式为“严格控制”的筛查项，请选择一条数据执行。",
                                "PSA-W-404752", "bos-ext-fi");
                        this.getView().showTipNotification(message);
                        args.setCancel(true);
                    }
                    else if (isSync && selId.size()==1) {
                        //同步筛查
                        PsaRiskTradeWarnHelper.riskScreening(entityName,new ArrayList<>(selId));
                        // 设置风控提示
                        if(!isListPage) {
                            Long billId = selId.get(0);
                            showRiskFloatForm(entityName, billId);
                        }
                        showWarnIngMessage(selId,entityName);
                    }else {
                        //异步筛查
                        PsaRiskTradeWarnHelper.asyncRiskScreening(entityName, new ArrayList<>(selId));
                    }
                } catch (Exception e) {
                    // A failed screening is only reported as a tip; args is not cancelled here, so
                    // the operation itself still proceeds.
                    String message = e.getMessage(); // 获取异常的提示信息
                    getView().showTipNotification(message);
                }
            }
        }
    }

    /**
     * 设置风控提示窗口
     *
     * @param entityNumber
     * @param billId
     */
    private void showRiskFloatForm(String entityNumber, Long billId) {
        final FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("psa_float_layer");
        parameter.getOpenStyle().setPlaceholder(true);
        parameter.getOpenStyle().setShowType(ShowType.PageDrawer);
        parameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
        parameter.getCustomParams().put("entityNumber", entityNumber);
        // The id is passed only when positive; without it RiskFloatFormPlugin finds no bizDataId
        // and, lacking an errorDataId, treats the result as unprocessed.
        if(billId !=null && billId >0) {
            parameter.getCustomParams().put("bizDataId", billId);
        }
        final IFormView view = this.getView();
        view.showForm(parameter);
    }

    /**
     * 显示标记数据提示信息
     * @param selId
     * @param formId
     */
    private void showWarnIngMessage(List<Long> selId, String formId) {
        // The ids go into a set, so a repeated id is looked up only once; an empty message string
        // shows no tip.
        String warning = getWarnMessageInfo(new HashSet<>(selId),formId);
        if(StringUtils.isNotEmpty(warning)){
            getView().showTipNotification(warning);
        }
    }

    /**
     * 获取异常数据提示信息
     *
     * @param billIds
     * @param formId
     * @return message
     */
    private static String getWarnMessageInfo(Set<Long> billIds,String formId) {
        // Only error records under the warn control model are loaded, and each record adds one
        // line to the message.
        List<Map<String, Object>> riskErrorDataList = RiskFloatHelper.getErrorBill(formId, billIds, RiskControlModel.WARN_CONTROL.getCode());
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> riskErrorData : riskErrorDataList) {
            String billNo =  (String)riskErrorData.getOrDefault("billNo","");
            List<String> typeNameList = (List<String>)riskErrorData.getOrDefault("policyNameList", new ArrayList<>(0));
            // The bill number fills the %s placeholder, and the policy names are appended directly
            // after this sentence.
            sb.append(ResManager.loadKDString("单据编号“%s”疑似存在。","PsaRiskTradeWarnPlugin_0", "bos-ext-fi", billNo));
            for(int i =0;i<typeNameList.size();i++){
                String typeName = typeNameList.get(i);
                sb.append(typeName);
                // Names are joined with "、" without a trailing separator; for example, [P1, P2,
                // P3] becomes "P1、P2、P3".
                if(i != typeNameList.size()-1) {
                    sb.append("、");
                }
            }
            // Each bill's line ends with a comma, the prompt to view the analysis details, and a
            // newline, so several bills give several lines.
            sb.append("，");
            sb.append(ResManager.loadKDString("请查看虚假贸易分析详情。", "PsaRiskTradeWarnPlugin_1", "bos-ext-fi"));
            sb.append("\n");
        }
        return sb.toString();
    }
}
