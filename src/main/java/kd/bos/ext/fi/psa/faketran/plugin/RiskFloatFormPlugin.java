/*
 * Fills the false-trade risk details panel from the custom parameters it was opened with,
 * including the entityNumber and bizDataId that PsaRiskTradeWarnPlugin sets. After binding, it
 * selects the "predict" tab and loads one screening result, by errorDataId if given or else by
 * bill id and entity. The result type then sets the predict button icon, and the panel shows one
 * of three things: the compliant area, a no-data tip, or card rows of risk policies. Clicking a
 * tab button highlights it and shows only its "flex_" panel.
 */
package kd.bos.ext.fi.psa.faketran.plugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.psa.faketran.helper.RiskFloatHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 虚假贸易防控详情表单
 */
public class RiskFloatFormPlugin extends AbstractFormPlugin  {

    /**
     * Membership here decides which clicks switch tabs, and checkControl resets every other
     * member, so each key needs a matching "flex_" + key panel.
     */
    private static final Set<String> BTN_GROUP = new HashSet<>(Arrays.asList("general", "idi", "predict","fileanalysis"));
    private static final String BTN_GENERAL = "general";
    private static final String BTN_IDI = "idi";
    private static final String BTN_PREDICT = "predict";
    private static final String BTN_NODATA = "/icons/pc/state/notdelay_notstart.png";
    /**
     * Used only for a "normal_trade" result; every other result type, including a missing one,
     * gets the BTN_UNPASS icon.
     */
    private static final String BTN_PASS = "/icons/pc/state/success_28_28.png";
    private static final String BTN_UNPASS = "/icons/pc/state/warning34_34.png";

    /**
     * Also the default when the loaded result has no "result" entry, for example when no
     * parameters identify a bill.
     */
    private static final String UN_PROCESS = "un_process";
    private static final String NORMAL_TRADE = "normal_trade";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 隐藏默认展示的控件
        getView().setVisible(false,"licenseinfoflex");
        getView().setVisible(false,"tipinfoflex");
        // This runs after the two hides, so an unprocessed result can make "tipinfoflex" visible
        // again.
        updateButtonFlex();
    }

    @Override
    public void registerListener(EventObject e) {
        // Listeners are added for these three keys only, and click acts only on keys that are also
        // in BTN_GROUP.
        addClickListeners(BTN_GENERAL, BTN_IDI, BTN_PREDICT);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control ctrl = (Control) evt.getSource();
        final String key = ctrl.getKey();
        if (BTN_GROUP.contains(key)) {
            checkControl(key);
        }
    }

    private void checkControl(String key) {
        // The selected key is kept in the page cache under "checked" for the life of this view.
        getPageCache().put("checked", key);
        // The selected button gets a border colour and a light background, and the others get
        // white for both, so only one button looks selected.
        final Map<String, Object> checkProperties = changeBorder("#2A71F5", "#E0EFFF");
        final Map<String, Object> unCheckProperties = changeBorder("#FFFFFF", "#FFFFFF");
        getView().updateControlMetadata(key, checkProperties);
        getView().setVisible(Boolean.TRUE, "flex_" + key);
        Set<String> unChecks = new HashSet<>(BTN_GROUP);
        unChecks.remove(key);
        for (String unCheck : unChecks) {
            getView().updateControlMetadata(unCheck, unCheckProperties);
            // Hides the panels of the unselected buttons; the selected button's panel is shown
            // above.
            getView().setVisible(Boolean.FALSE, "flex_" + unCheck);
        }
    }

    /**
     * Style goes under "s" and background colour under "bc"; the border entry, with the same
     * one-pixel solid value on each of its four keys, is added only when borderColor is not empty.
     */
    private Map<String, Object> changeBorder(String borderColor, String BackColor) {
        final Map<String, Object> propertiesMap = new HashMap<>(16);
        final Map<String, Object> style = new HashMap<>(16);
        if (!StringUtils.isEmpty(borderColor)) {
            final Map<String, Object> border = new HashMap<>(16);
            border.put("b", "1px_solid_" + borderColor);
            border.put("l", "1px_solid_" + borderColor);
            border.put("r", "1px_solid_" + borderColor);
            border.put("t", "1px_solid_" + borderColor);
            style.put("b", border);
        }

        propertiesMap.put("s", style);
        propertiesMap.put("bc", BackColor);
        return propertiesMap;
    }

    public void updateButtonFlex(){
        // 显示筛查结果，并直接进入筛查结果
        getView().setVisible(true, BTN_PREDICT);
        getView().setEnable(true, BTN_PREDICT);
        // Predict is selected before the result is read, so its panel is shown first and the
        // unprocessed branch below hides it again.
        checkControl(BTN_PREDICT);

        Long errorDataId = (Long) getView().getFormShowParameter().getCustomParam("errorDataId");
        Long bizDataId = (Long) getView().getFormShowParameter().getCustomParam("bizDataId");
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");

        Map<String, Object> oneResultMap ;
        // errorDataId wins when present; otherwise both a positive bizDataId and a non-empty
        // entityNumber are needed, and if neither holds the empty map leads to the unprocessed
        // branch.
        if(errorDataId != null){
            oneResultMap = RiskFloatHelper.queryRiskErrorDataById(errorDataId);
        }else if(bizDataId != null && bizDataId > 0 && StringUtils.isNotEmpty(entityNumber)) {
            oneResultMap = RiskFloatHelper.queryRiskErrorData(bizDataId, entityNumber);
        }else{
            oneResultMap = new HashMap<>(0);
        }
        String resultType = (String)oneResultMap.getOrDefault("result", UN_PROCESS);
        Button predict = getControl(BTN_PREDICT);
        if(NORMAL_TRADE.equals(resultType)){
            predict.setUrl(BTN_PASS);
        }else if(UN_PROCESS.equals(resultType)) {
            predict.setUrl(BTN_UNPASS);
        }else {
            predict.setUrl(BTN_UNPASS);
        }

        IDataModel model = getView().getModel();
        if(NORMAL_TRADE.equals(resultType)){
            // 更新合规AP
            getView().setVisible(true, "successap");
            getView().setVisible(false, "entryentity");
        }else if(UN_PROCESS.equals(resultType)){
            // 隐藏筛查结果控件
            getView().setVisible(false, "flex_predict");
            //露出暂无数据
            getView().setVisible(true, "tipinfoflex");

            Label labelap = getControl("labelap_nodata");
            labelap.setText(ResManager.loadKDString("暂无数据","RiskFloatFormPlugin_0", "bos-ext-fi"));
        }else{
            //风险标识
            List<Map<String, Object>> entryMapList = (List<Map<String, Object>>) oneResultMap.get("riskPolicyEntries");
            // With an empty or missing entry list, existing rows are left as they are and only the
            // view refresh below runs.
            if( CollectionUtils.isNotEmpty(entryMapList) ){
                getView().setVisible(false, "successap");

                // Old rows are deleted first and then exactly one new row is created for each
                // policy, so row i lines up with entryMapList index i.
                model.deleteEntryData("entryentity");
                model.batchCreateNewEntryRow("entryentity",entryMapList.size());
                model.beginInit();
                CardEntry cardEntry = getControl("entryentity");
                for(int i=0;i<entryMapList.size();i++){
                    model.setValue("texthead", entryMapList.get(i).get("policyName"),i);

                    List<Map<String, Object>> subEntryMapList = (List<Map<String, Object>>)entryMapList.get(i).get("riskScreenSubEntries");
                    int itemShow = -1;
                    // Each card has five fixed slots, item0 to item4 and itemdetail0 to
                    // itemdetail4, so sub-entries beyond the fifth are not shown.
                    int count = Math.min(subEntryMapList.size(), 5);
                    for(int j=0;j<count;j++ ){
                        // The "vectorapa" icon in each slot shows only when that sub-entry's
                        // aiCheck is true.
                        Boolean isShowAiICon = (boolean)(subEntryMapList.get(j).get("aiCheck"));
                        model.setValue("item"+j,subEntryMapList.get(j).get("errorDesc"),i);
                        String errorDescDetail = (String)subEntryMapList.get(j).get("errorDescDetail");
                        model.setValue("itemdetail"+j,errorDescDetail,i);
                        cardEntry.setChildVisible(isShowAiICon,i,"vectorapa"+j);
                        itemShow = j;
                    }
                    //控制多余明细的显隐
                    for(int k=itemShow+1;k<5;k++ ){
                        cardEntry.setChildVisible(false,i,"carditem"+k,"itemdetail"+k);
                    }
                }
                model.endInit();
            }
            // The refresh runs for every risk result, even when no rows were rebuilt.
            getView().updateView("entryentity");
        }
    }
}
