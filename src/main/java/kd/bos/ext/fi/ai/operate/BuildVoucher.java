/*
 * Runs a "generate voucher" operation from a bill or list page and sends it down one of two paths.
 * beforeInvokeOperation reads the configured creation mode and the selected bill ids, then chooses
 * either the DAP voucher path (generateDapVoucher) or the event and sub-ledger path
 * (buildXlaAndGLForm). Each path may stop to show a modal form and return false. That form's close
 * lands in closedCallBack, which re-invokes the same operation on the source page with option
 * variables (create_mode, tempId, SubmitPopWinValue) so the next pass skips the question already
 * answered. The final work goes to a background job or a tip form, whose result also returns
 * through closedCallBack to show messages, refresh the page and, if configured, open the vouchers.
 * The page cache carries the entity id ("cacheName") and the show-voucher flag between passes.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.FahPermissionUtil;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.SysParamConfig;
import kd.bos.ext.fi.ai.v2.fah.constant.CreateXlaMode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 生成凭证
 */
public class BuildVoucher extends DefaultEntityOperate implements ICloseCallBack {
    /**
     * Upper bound on selected ids reported by getBatchSize, 100000 per operation.
     */
    private static final int max_batch = 100000;
    private final static Log logger = LogFactory.getLog(BuildVoucher.class);

    /**
     * Page-cache key holding "true" or "false". generateDapVoucher writes it from the
     * notshowvoucher config, and isShowVoucherView reads it after the operation finishes.
     */
    private static final String CACHE_KEY_SHOW_VOUCHER_VIEW = "cache.key.show.voucher.view";

    /**
     * Returns the fixed limit; subclasses can override this method to change it.
     */
    protected int getBatchSize() {
        return max_batch;
    }

    /**
     * Left empty because results are reported later by closedCallBack, once the job or tip form
     * ends; a message here would come too early.
     */
    @Override
    protected void showSuccessMessage() {
        // 执行后不提示信息
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // The mode comes from system configuration and alone decides which path the operation
        // takes; billIds is the current selection, read once for the checks below.
        String mode = BuildXLAAndGLUtils.createXlaMode();
        // The entity id is cached on the page because showVoucherView and showEventVoucherView run
        // later in a callback and read it back from "cacheName".
        getView().getPageCache().put("cacheName", this.getEntityId());
        Set<Long> billIds = this.getSelectedBillIds();
        // DAP_NEW_CUS always takes the event and ledger path. DAP_REG_NEW takes it only when the
        // selection contains a registered bill with data; otherwise it falls through to the DAP
        // voucher path at the end.
        if(CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode)
                || (CreateXlaMode.DAP_REG_NEW.getCode().equals(mode) && BuildXLAAndGLUtils.checkHasRegBillWithData(this.getEntityId(),billIds))){
            return this.buildXlaAndGLForm(result);
        }
        if(CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode) && BuildXLAAndGLUtils.checkHasRegBillWithData(this.getEntityId(),billIds)){
            // 请选择生成方式 业务事件或分类账模式
            String createMode = this.getOption().getVariableValue("create_mode", null);
            if(null == createMode){
                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("fah_create_mode");
                parameters.setCustomParam("pageId", getView().getPageId());
                parameters.setCustomParam("operateKey", this.getOperateKey());
                parameters.setCustomParam("entityId", this.getEntityId());
                parameters.setCustomParam("operatorName", this.getOperateName().getLocaleValue());
                parameters.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_create_mode"));
                // Returning false cancels this pass; the real run restarts from closedCallBack
                // with create_mode set.
                this.getView().showForm(parameters);
                return false;
            }
            //2: 业务事件和分类账
            else if("2".equals(createMode)){
                return this.buildXlaAndGLForm(result);
            }
        }
        else if(CreateXlaMode.DAP_ORG_NEW.getCode().equals(mode)){
            // 判断会计主体是否在会计事件库启用范围内，如果不在会计事件库启用范围内走现有逻辑，否则走新方式来创建分类账和总账
            Boolean hasRegOrg = BuildXLAAndGLUtils.checkHasRegOrgBillWithData(this.getEntityId(),billIds);
            if(null == hasRegOrg ){
                this.getView().showTipNotification(ResManager.loadKDString("当前选择的单据仅部分满足新会计事件库启用范围，请重新选择。","BuildVoucher_18", "bos-ext-fi", new Object[0]));
                return false;
            }
            if(Boolean.TRUE.equals(hasRegOrg)) {
                return this.buildXlaAndGLForm(result);
            }

        }
        // Default for every mode and choice not routed above.
        return this.generateDapVoucher(result);
    }

    boolean generateDapVoucher(OperationResult result){
        // A non-null tempId marks the second pass after the template chooser. In that case the
        // license, bill, config and template steps are all skipped and the run goes straight to
        // the base checks.
        String tempId = this.getOption().getVariableValue("tempId", null);
        Set<Long> currTaskBillIds = this.getSelectedBillIds();
        if(tempId == null){
            // Returns a message when the user lacks the license, or null when the check passes.
            String license = checkLicense();
            if (license != null) {
                getView().showTipNotification(license);
                return false;
            }

            // 检测是否选择数据和保存
            String entityName = getView().getFormShowParameter().getCaption();
            if (!checkOneBill(entityName, currTaskBillIds)) {
                return false;
            }
            // 依赖：DAP预配置并且勾选参与生成凭证参数
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityId());
            if (dataEntityType != null) {
                entityName = dataEntityType.getDisplayName().getLocaleValue();
            }

            DynamicObject dapConfig;
            // External data (ai_event) may hold records of several models, so the selection is
            // first grouped by bill type, and more than one group is refused.
            if("ai_event".equals(getEntityId())){
                Set<Long> selectedBillIds = this.getSelectedBillIds();
                Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(selectedBillIds);
                if(billTypeGroup.size() > 1){
                    this.getView().showTipNotification(ResManager.loadKDString("不支持多选不同模型下的外部数据生成凭证。","BuildVoucher_12", "bos-ext-fi", new Object[0]));
                    return false;
                }
                // Exactly one group remains here, so its key is the model that all selected
                // records share.
                String billType = billTypeGroup.keySet().iterator().next();
                if("ai_event".equals(billType)){
                    // Old-model records are configured per event class, so the lookup also filters
                    // by the event class of the first selected record; it is 0 when none is found.
                    Long eventClass = getEventClass(currTaskBillIds);
                    // Only configs with isdap = '1' count, and only the two flags used below are
                    // loaded.
                    dapConfig = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "isselecttemp,notshowvoucher", new QFilter[]{new QFilter("billentity", "=","ai_eventclass"), new QFilter("isdap","=", '1'),new QFilter("eventclass","=",eventClass)});
                }else{
                    dapConfig = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "isselecttemp,notshowvoucher", new QFilter[]{new QFilter("billentity", "=",billType), new QFilter("isdap","=", '1')});
                }
            }else{
                dapConfig = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "isselecttemp,notshowvoucher", new QFilter[]{new QFilter("billentity", "=",getEntityId()), new QFilter("isdap","=", '1')});
            }
            // No enabled config means the entity does not take part in voucher generation; the tip
            // names the bill, or gives a generic text for external data.
            if (dapConfig == null) {
                if(!"ai_event".equals(getEntityId())){
                    this.getView().showTipNotification(ResManager.loadKDString("%1$s的“参与生成凭证”按钮未勾选，请前往凭证模板列表设置。",
                            "BuildVoucher_10", "bos-ext-fi", new Object[]{entityName}));
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("该外部数据模型的“参与生成凭证”按钮未勾选，请前往凭证模板列表设置。",
                            "BuildVoucher_11", "bos-ext-fi", new Object[0]));
                }
                return false;
            }
            boolean isselecttem = dapConfig.getBoolean("isselecttemp");
            //生成后是否不显示凭证
            boolean notShow = dapConfig.getBoolean("notshowvoucher");
            // Stores the inverse of notshowvoucher, so true in the config becomes "false" here and
            // later suppresses opening the vouchers.
            getView().getPageCache().put(CACHE_KEY_SHOW_VOUCHER_VIEW, notShow ? "false" : "true");
            if (isselecttem){
                Object temp;
                try {
                    // The remote service returns a map of templates; any exception is shown as an
                    // error and ends the operation.
                    temp = DispatchServiceHelper.invokeBizService("fi", "ai", "SelectTemplteService", "getNewSelectVchtemplate", new Object[]{getEntityId(), currTaskBillIds, true});
                }  catch (Exception e) {
                    this.getView().showErrorNotification(e.getMessage());
                    return false;
                }
                Map<Object, List<Object>> tempIds = (Map)temp;
                // A "useTemp" entry means the user must choose a template. Without it, the run
                // continues with no chooser.
                if (tempIds.get("useTemp") != null) {
                    //选择业务数据配置模板的弹窗
                    FormShowParameter formShow = new FormShowParameter();
                    formShow.setFormId("ai_selecttemplate");
                    formShow.setCustomParam("tempId", SerializationUtils.toJsonString(tempIds));
                    formShow.setCustomParam("sourceId", SerializationUtils.toJsonString(currTaskBillIds));
                    formShow.setCustomParam("entityname",getEntityId());
                    formShow.setCustomParam("pageId", getView().getPageId());
                    formShow.setCustomParam("operationKey", this.getOperateKey());
                    formShow.setCustomParam("create_mode", this.getOption().getVariableValue("create_mode", null));
                    formShow.getOpenStyle().setShowType(ShowType.Modal);
                    // On close, the "selecttmp" callback re-invokes the operation with tempId
                    // taken from the returned "souandtemp" value.
                    formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "selecttmp"));
                    this.getView().showForm(formShow);
                    return false;
                }
            }
        }
        // Base class checks run only after all custom prompts, so they are not repeated on the
        // passes that end in a form.
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        OperateOption option = this.getOption();
        // A missing option is replaced by an empty one, so getVariables yields a map and the log
        // and task get no null.
        option = option == null ? OperateOption.create() : option;
        Map<String, String> optionMap= option.getVariables();
        logger.info("--DAP--BuildVoucher:"+optionMap);
        // invokeGenerateTipTask always returns false, so the base operation never runs itself; the
        // voucher work happens in the job or tip form.
        return this.invokeGenerateTipTask(optionMap, currTaskBillIds);
    }

    boolean buildXlaAndGLForm(OperationResult result){
        // The event and ledger path needs a fixed module code in the licensed module list; without
        // it the run ends with an error.
        if(!LicenseServiceHelper.getLicenseModules().contains("2FMS=8GUFGGN")){
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。",
                    "BuildVoucher_21","bos-ext-fi", new Object[0]));
            return false;
        }
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        // Runs after the base checks, in the same order as in generateDapVoucher.
        return this.invokeBuildXlaAndGLForm();
    }

    /**
     * 生成事件和分类账
     */
    public boolean invokeBuildXlaAndGLForm(){
        // SubmitPopWinValue is set by the "fah_evt_create_param" callback. Its presence, or
        // createXlaWay returning true, skips validation and the parameter form and goes straight
        // to the background task.
        String returnDataMapStr = this.getOption().getVariableValue("SubmitPopWinValue", null);
        if(null == returnDataMapStr && !BuildXLAAndGLUtils.createXlaWay()){
            Set<Long> selectedBillIds = this.getSelectedBillIds();
            String realEntity = this.getEntityId();
            // External data must be chosen in a list, must not be the old ai_event model, must
            // come from a single model and that model must be registered.
            if("ai_event".equals(this.getEntityId())){
                if (selectedBillIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请选择数据，外部数据仅支持列表选择单据生成总账凭证。","BuildVoucher_13", "bos-ext-fi", new Object[0]));
                    return false;
                }
                Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
                if(billTypeGroups.containsKey("ai_event")){
                    this.getView().showTipNotification(ResManager.loadKDString("不支持旧模型的外部数据生成总账凭证。",
                            "BuildVoucher_14","bos-ext-fi", new Object[0]));
                    return false;
                }
                if(billTypeGroups.size() > 1){
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "不支持选择多个不同模型对应的外部数据创建事件和子分类账。",
                            "BuildVoucher_15","bos-ext-fi", new Object[0]));
                    return false;
                }
                List<String> notRegExtData = new LinkedList<>();
                // Only one group is left after the checks above, so realEntity ends as that
                // model's bill type and is passed to the parameter form.
                for(String billType : billTypeGroups.keySet()){
                    realEntity = billType;
                    boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(billType);
                    if(!hasReg){
                        notRegExtData.add(billType);
                    }
                }
                if(!notRegExtData.isEmpty()){
                    // The placeholder is filled with the unregistered model codes joined by
                    // commas.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("外部数据（模型编码：“%1$s”）未进行单据接入注册。",
                            "BuildVoucher_16","bos-ext-fi", new Object[0]),String.join(",",notRegExtData)));
                    return false;
                }
            }else{
                boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(realEntity);
                if(!hasReg){
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(realEntity);
                    // The message shows both the bill's display name and its entity id.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("单据类型“%1$s（%2$s）”未进行单据接入注册。",
                            "BuildVoucher_17","bos-ext-fi", new Object[0]),dataEntityType.getDisplayName().getLocaleValue(),realEntity));
                    return false;
                }
            }
            //显示弹窗
            showParamPage(realEntity, selectedBillIds);
            return false;
        }
        OperateOption option = this.getOption();
        option = option == null ? OperateOption.create() : option;
        Map<String, String> optionMap= option.getVariables();
        // The option variables, including SubmitPopWinValue, are passed whole to the background
        // task.
        logger.info("--XLA--EventAndXla:{}",optionMap);
        return this.invokeBuildXlaAndGlTipTask(optionMap);
    }

    /**
     * 后台执行
     * @param optionMap
     */
    private boolean invokeBuildXlaAndGlTipTask(Map<String, String> optionMap){
        // Delegates to the shared helper, passing this operation so the helper can use its view
        // and keys.
        return FahOperateUtil.invokeBuildXlaAndGlTipTask(this, optionMap);
    }

    /**
     * 显示凭证生成子分类账的相关的entityID和选中单据的ID
     * @param realEntity
     * @param selectedBillIds
     */
    private void showParamPage(String realEntity, Set<Long> selectedBillIds){
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("fah_evt_create_param");//事件和分类账的使用
        parameters.setCustomParam("pageId", getView().getPageId());
        parameters.setCustomParam("operateKey", this.getOperateKey());
        parameters.setCustomParam("operatorName", this.getOperateName().getLocaleValue());
        parameters.setCustomParam("entityId", realEntity);
        parameters.setCustomParam("isSelectNoData", "false");
        parameters.setCustomParam("hide_bill_range", "true");
        // Tips are shown only for large selections. For example, 1500 bills gives "false" (tips
        // visible) and 200 gives "true" (hidden).
        parameters.setCustomParam("hide_tips", selectedBillIds.size() > 1000 ? "false" : "true");
        // Carries the chosen creation mode through the form so the callback can put it back on the
        // re-invoked operation.
        parameters.setCustomParam("create_mode", this.getOption().getVariableValue("create_mode", null));
        // The action id "fah_evt_create_param" is the case closedCallBack uses to start the second
        // pass.
        parameters.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_evt_create_param"));
        this.getView().showForm(parameters);
    }

    //后台执行批量生成凭证
    private boolean invokeGenerateTipTask(Map<String, String> optionMap, Set<Long> currTaskBillIds){
        // When the remote status service reports a voucher task, the work goes to a scheduled job;
        // otherwise the tip form runs it. Both report back under action "ai_genvchtip".
        if(!isHasBuildVoucherTask()) {
            this.showGenVchTip(optionMap,currTaskBillIds);
        } else {
            this.dispatchJob(optionMap, currTaskBillIds, this.getView(), this.getEntityId(),this.getOperateKey());
        }
        return false;
    }

    //异步不询问
    private void showGenVchTip(Map<String, String> optionMap,Set<Long> currTaskBillIds){
        FormShowParameter param = new FormShowParameter();
        param.setFormId("ai_genvchtip");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Ids and options are passed as JSON, using the same keys as dispatchJob's parameters, so
        // the callback reads both results the same way.
        param.getCustomParams().put("ids", SerializationUtils.toJsonString(currTaskBillIds));
        param.getCustomParams().put("option",SerializationUtils.toJsonString(optionMap));
        param.getCustomParams().put("entityid", this.getEntityId());
        param.getCustomParams().put("pageid", this.getView().getPageId());
        param.getCustomParams().put("operateKey", this.getOperateKey());
        param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ai_genvchtip"));
        this.getView().showForm(param);
    }

    private static boolean isHasBuildVoucherTask() {
        boolean hasBuildVoucherTask;
        try {
            // Any failure counts as "no task", including a null result, which fails on unboxing
            // inside the try.
            hasBuildVoucherTask = (Boolean) DispatchServiceHelper.invokeBizService("fi", "ai", "AIStatusService", "hasBuildVoucherTask",new Object[0]);
        } catch (Exception e) {
            hasBuildVoucherTask=false;
        }
        return hasBuildVoucherTask;
    }

    /**
     * 任务调度
     * @param optionMap 参数
     */
    private void dispatchJob(Map<String, String> optionMap, Set<Long> ids, IFormView view, String entityId, String operateKey) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("ai");//调用哪个应用下的类
        jobInfo.setJobType(JobType.REALTIME);
        String name = ResManager.loadKDString("生成凭证",
                "VoucherOperation_0", "bos-ext-fi", new Object[0]);
        jobInfo.setlName(ResManager.getLocaleString("生成凭证",
                "VoucherOperation_0", "bos-ext-fi"));
        // A new random id for each dispatch, so repeated runs never share a job id.
        jobInfo.setId(UUID.randomUUID().toString());//id
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setTaskClassname("kd.fi.ai.task.BuildVoucherTask");//任务实现类名
        jobInfo.setRunByLang(Lang.get());
        Map<String, Object> params = new HashMap<>();//参数
        // Same parameter keys as the tip form: ids, option, entityid, pageid and operateKey.
        params.put("ids",SerializationUtils.toJsonString(ids));
        params.put("option",SerializationUtils.toJsonString(optionMap));
        params.put("entityid",entityId);
        params.put("pageid",view.getPageId()); //参数
        params.put("operateKey",operateKey);
        jobInfo.setParams(params);
        //任务任务结束后的回调操作
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "ai_genvchtip");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(name);
        jobFormInfo.setCloseCallBack(closeCallBack);//调用完成之后的CallBack
        // The user may send the job to the background or stop it; the callback still runs when it
        // ends.
        jobFormInfo.setCanBackground(true);//可后台运行
        jobFormInfo.setCanStop(true);//可停止
        jobFormInfo.setClickClassName("kd.fi.ai.task.BuildVoucherTaskClick");//点击执行后的监听类
        JobForm.dispatch(jobFormInfo, view);
    }

    private Long getEventClass(Set<Long> currTaskBillIds){
        // Stays 0 when the view is neither a list nor a bill view, or when no event class is set.
        Long result = 0L;
        if(this.getView() instanceof IListView){
            // Only the first id in the set's iteration order is read, so one event class stands
            // for the whole selection.
            DynamicObject ec = BusinessDataServiceHelper.loadSingleFromCache(currTaskBillIds.toArray()[0], "ai_event");
            if(null != ec){
                Object eventClassValue = ec.get("eventclass");
                if(null != eventClassValue){
                    DynamicObject eventClass = (DynamicObject) eventClassValue;
                    result = Long.parseLong(eventClass.getPkValue().toString());
                }
            }
        }
        else if(this.getView() instanceof IBillView){
            IBillView billView = (IBillView)this.getView();
            // In a bill view the event class comes from the unsaved model value, not from the
            // database.
            IBillModel billModel = (IBillModel)billView.getModel();
            Object ec = billModel.getValue("eventclass");
            if(null != ec){
                DynamicObject e = (DynamicObject)ec;
                result = Long.parseLong(e.getPkValue().toString());
            }
        }
        return result;
    }

    /**
     * 1检查是否只选择一张未保存的单据
     * 2检查选择一张单据时，单据是否不存在
     *
     * @param entityName
     * @param currTaskBillIds
     * @return true - 检查通过，false -检查不通过
     */
    boolean checkOneBill(String entityName, Set<Long> currTaskBillIds) {
        // 单据为新增状态时，不允许参与生成凭证
        if (getView() instanceof IBillView) {
            // An unsaved bill has a null, blank or "0" primary key; such a bill cannot take part,
            // and the user is told to save it first.
            IBillModel billModel = (IBillModel) getView().getModel();
            String pkValue = billModel.getPKValue() == null ? "" : (billModel.getPKValue().toString());
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                getView().showTipNotification(ResManager.loadKDString("请先保存%s。",
                        "BuildVoucher_0", "bos-ext-fi", new Object[]{entityName}));
                return false;
            }
        }
        // An empty selection fails silently, with no tip.
        if(currTaskBillIds.isEmpty()){
            return false;
        }
        //选中一张单据时
        if(currTaskBillIds.size()==1 && !"ai_event".equals(this.getEntityId())){
            //如果单据不在了则不走其他逻辑提供提示
            boolean exists = QueryServiceHelper.exists(this.getEntityId(),currTaskBillIds.toArray()[0]);
            if(!exists){
                // Throws instead of returning false, so the operation aborts with the platform's
                // error display.
                throw new KDBizException(BosErrorCode.operationFailed, ResManager.loadKDString(
                        "数据已不存在，可能被其他人删除了。",
                        "BuildVoucher_7", "bos-ext-fi", new Object[0]));
            }
        }
        return true;
    }

    /**
     * 校验License
     */
    String checkLicense() {
        // Checks the current user's license for a fixed application id and the gl_voucher business
        // object.
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("83bfebc8000017ac","gl_voucher", Long.valueOf(RequestContext.get().getUserId()));
        String msg = null;
        if(!result.getHasLicense()){
            String version = LicenseServiceHelper.getProductVersion();
            // Only product versions "1.0" to "3.0" yield a message. "4.0" and every other version
            // leave msg null, so the caller goes on.
            switch (version){
                case "1.0":
                case "2.0":
                case "3.0":
                    msg = ResManager.loadKDString("没有“财务会计专业分组”许可，请联系管理员。",
                            "BuildVoucher_22","bos-ext-fi", new Object[0]);
                    break;
                case "4.0":
                default:
            }
        }
        return msg;
    }

    /**
     * Left empty so the base class does nothing after invocation; results arrive through
     * closedCallBack.
     */
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
    }

    @Override
    protected void afterOperationClose(OperationResult result) {
    }

    /**
     * 获取选中的单据id
     */
    protected Set<Long> getSelectedBillIds() {
        // Selection rules, list rows or the current bill, are kept in the shared helper.
        return FahOperateUtil.getSelectedBillIds(getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Each action id matches the CloseCallBack set where the form or job was opened.
        String key = evt.getActionId();
        switch (key) {
            case "selecttmp":
                String returnData = evt.getReturnData() + "";
                // The template chooser returns JSON with pageId, create_mode, souandtemp,
                // operationKey and entityname.
                Map<String, String> map = SerializationUtils.fromJsonString(returnData, Map.class);
                if (map != null) {
                    IFormView view;
                    String pageId = map.get("pageId");
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("create_mode", map.get("create_mode"));
                    create.setVariableValue("tempId", map.get("souandtemp"));
                    String genKey = map.get("operationKey");
                    // When no key is returned, the entity's own generate-voucher operation key is
                    // looked up instead.
                    genKey = genKey == null ? getGenVoucherKey(map.get("entityname")) : genKey;
                    // The operation is re-run on the source page, found by id in the session, and
                    // only while its bill still exists, as isValidView checks.
                    view = SessionManager.getCurrent().getView(pageId);
                    boolean validView = isValidView(view);
                    if(validView) {
                        view.invokeOperation(genKey,create);
                    }
                }
                break;
            case "ai_genvchtip":
                Map<String,String> map1 = null;
                // A job returns a Map with a serialized TaskInfo. When the task has ended, its
                // data replaces the map; null data ends the callback with nothing shown.
                if( evt.getReturnData() instanceof Map){
                    map1 = (Map<String, String>) evt.getReturnData();
                    if (null != map1 && map1.containsKey("taskinfo")) {
                        String taskInfoStr = map1.get("taskinfo");
                        if (StringUtils.isNotBlank(taskInfoStr)) {
                            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                            if(taskInfo.isTaskEnd()) {
                                String taskData = taskInfo.getData();
                                if(taskData==null){
                                    return;
                                }
                                map1 = (Map<String,String>)SerializationUtils.fromJsonString(taskData,Map.class);
                            }
                        }
                    }
                }else{
                    // The tip form returns a JSON string instead of a Map.
                    String data = (String)evt.getReturnData();
                    if(data!=null){
                        map1 = SerializationUtils.fromJsonString(data, Map.class);
                    }
                }
                if (null != map1) {
                    String error = map1.get("error");
                    String or = map1.get("OperationResult");
                    String billIdStr = map1.get("billids");
                    IFormView view = SessionManager.getCurrent().getView(map1.get("pageid"));
                    String successMsg = ResManager.loadKDString("生成凭证成功。","BuildVoucher_30",
                            "bos-ext-fi", new Object[0]);
                    boolean nullView = false;
                    // If the source page is gone, messages go to the current view, and refreshing
                    // is skipped because that view is not the bill that was processed.
                    if(view==null){
                        view = this.getView();
                        nullView = true;
                    }
                    if (null != or) {
                        OperationResult opResult = (OperationResult) DataEntitySerializer
                                .deSerializerFromString(or, OrmUtils.getDataEntityType(OperationResult.class));
                        Set<Long> sourceId = new HashSet(8);
                        if (billIdStr != null) {
                            // The bill ids from the task limit which vouchers are opened; without
                            // them the set stays empty.
                            sourceId = SerializationUtils.fromJsonString(billIdStr, Set.class);
                        }
                        if (opResult.isSuccess()) {
                            // The success message stays for 15000 ms.
                            view.showSuccessNotification(successMsg, 15000);
                            if(!nullView){
                                this.refreshData(view);
                            }
                            // Vouchers open unless the page cache holds "false" from the
                            // notshowvoucher config.
                            if (isShowVoucherView(view.getPageCache())) {
                                this.showVoucherView(opResult, sourceId, view);
                            }
                        } else {
                            view.showOperationResult(opResult, ResManager
                                    .loadKDString("生成凭证", "BuildVoucher_2", "bos-ext-fi", new Object[0]));
                            if(!nullView){
                                this.refreshData(view);
                            }
                        }
                    } else {
                        // With no serialized result, a non-blank error wins; otherwise the run
                        // counts as a success.
                        if (StringUtils.isNotBlank(error)) {
                            view.showErrorNotification(error);
                        } else {
                            view.showSuccessNotification(successMsg);
                            if(!nullView){
                                this.refreshData(view);
                            }
                        }
                    }
                }
                break;
            case "fah_create_mode":
                String returnData1 = (String)evt.getReturnData();
                // The mode chooser uses the keys operateKey and entityId, not the operationKey and
                // entityname used by the template chooser.
                Map<String, String> map2 = FahSerializeHelper.fromJsonString(returnData1,Map.class);
                if (map2 != null) {
                    IFormView view;
                    String pageId = map2.get("pageId");
                    OperateOption create = OperateOption.create();
                    // Only create_mode is carried, so the next pass in beforeInvokeOperation takes
                    // the "2" branch or falls to generateDapVoucher without asking again.
                    create.setVariableValue("create_mode", map2.get("create_mode"));
                    String genKey = map2.get("operateKey");
                    genKey = genKey == null ? getGenVoucherKey(map2.get("entityId")) : genKey;
                    view = SessionManager.getCurrent().getView(pageId);
                    boolean validView = isValidView(view);
                    if(validView) {
                        view.invokeOperation(genKey,create);
                    }
                }
                break;
            // 外部数据生成子分类账返回数据
            case "fah_evt_create_param":
                Object retData = evt.getReturnData();
                logger.info("buildEventData_BuildEventAndXLA,ActionId:{}, returnData: {}", evt.getActionId(), retData);
                // A non-Map return, as when the form is cancelled, ends the flow.
                if(!(retData instanceof Map)){
                    return;
                }
                Map<String, String> returnDataMap = (Map<String, String>)retData;
                IFormView view;
                String pageId = returnDataMap.get("pageId");
                OperateOption create = OperateOption.create();
                // The whole returned map is serialized into SubmitPopWinValue; its presence makes
                // invokeBuildXlaAndGLForm skip validation and the form.
                create.setVariableValue("SubmitPopWinValue", FahSerializeHelper.toJsonString(returnDataMap));
                create.setVariableValue("create_mode",returnDataMap.get("create_mode"));
                String createKey = returnDataMap.get("operateKey");
                createKey = createKey == null ? getGenVoucherKey(returnDataMap.get("entityId")) : createKey;
                view = SessionManager.getCurrent().getView(pageId);
                // 保存是否临时事件
                view.getPageCache().put("isTemp"+pageId, returnDataMap.get("isTemp"));
                boolean validView = isValidView(view);
                if(validView) {
                    view.invokeOperation(createKey,create);
                }
                break;
            case "fah_build_xla_gl_tip":
                // The event and ledger task reports a JSON string whose pageId selects the page
                // that shows the result.
                String data = (String)evt.getReturnData();
                if(data!=null){
                    Map<String, String> map3 = FahSerializeHelper.fromJsonString(data,Map.class);
                    if(map3!=null){
                        IFormView currentView = SessionManager.getCurrent().getView(map3.get("pageId"));
                        showResult(currentView, map3);
                    }
                }
                break;
        }
    }

    void showResult(IFormView currentView, Map<String, String> map) {
        final String error = map.get("error");
        // Reads the key "operationResult" with a lowercase first letter, unlike the
        // "OperationResult" key read by the "ai_genvchtip" case.
        final String or = map.get("operationResult");
        final String eventGenOpr = map.get("eventGenOpr");
        String opName;
        String successMsg;
        // eventGenOpr "1" or "4" is reported as sub-ledger only; any other value, null included,
        // as sub-ledger and general ledger.
        if("1".equals(eventGenOpr)||"4".equals(eventGenOpr)){
            opName = ResManager.loadKDString("创建子分类账","BuildVoucher_20","bos-ext-fi",new Object[0]);
            successMsg = ResManager.loadKDString("创建子分类账成功。","BuildVoucher_23",
                    "bos-ext-fi", new Object[0]);
        }else{
            opName=ResManager.loadKDString("创建子分类账和总账","BuildVoucher_19","bos-ext-fi", new Object[0]);
            successMsg = ResManager.loadKDString("创建子分类账和总账成功。","BuildVoucher_24",
                    "bos-ext-fi", new Object[0]);
        }
        if (or != null) {
            OperationResult opResult = (OperationResult) DataEntitySerializer
                    .deSerializerFromString(or, OrmUtils.getDataEntityType(OperationResult.class));
            if (opResult.isSuccess()) {
                // A non-blank message from the result replaces the default success text.
                if(StringUtils.isNotBlank(opResult.getMessage())){
                    successMsg = opResult.getMessage();
                }
                currentView.showSuccessNotification(successMsg, 15000);
                if(isValidView(currentView)){
                    this.refreshData(currentView);
                }
                if (isShowVoucherView(currentView.getPageCache())) {
                    // Success pk ids are turned into Longs via toString. An empty set passes null,
                    // which makes showEventVoucherView return at once.
                    this.showEventVoucherView(opResult, opResult.getSuccessPkIds().isEmpty() ? null : opResult.getSuccessPkIds().stream().map(m -> Long.parseLong(m.toString())).collect(Collectors.toSet()), currentView);
                }
            } else {
                //是否弹出自定义的结果页面
                if(FahOperateUtil.hasCustomResultView()){
                    FahOperateUtil.showOperationResultMulti(currentView, opResult, opName, false);
                }else{
                    currentView.showOperationResult(opResult, opName);
                }
                if(isValidView(currentView)){
                    this.refreshData(currentView);
                }
            }
        } else {
            // Without a serialized result, the error is shown as a tip, not as an error
            // notification.
            if (StringUtils.isNotBlank(error)) {
                currentView.showTipNotification(error);
            } else {
                currentView.showSuccessNotification(successMsg);
                if(isValidView(currentView)){
                    this.refreshData(currentView);
                }
            }
        }
    }

    // 单据是否仍然存在，根据单据主键判断
    static boolean isValidView(IFormView view) {
        // Views other than bill views always count as valid.
        boolean validView = true;
        if (view instanceof IBillView) {
            IBillModel billModel = (IBillModel) view.getModel();
            try {
                // A bill view whose primary key can no longer be read throws here, and the view
                // counts as gone.
                billModel.getPKValue();
            } catch (Exception e) {
                validView = false;
            }
        }
        return validView;
    }

    private void showEventVoucherView(OperationResult opResult, Set<Long> sourBillIds, IFormView view) {
        if (sourBillIds == null) {
            return;
        }
        //建议调整vchshowvoucherlistmaxsize
        int max_size = 1000;
        String vchshowvoucherlistmaxsize = SysParamConfig.get("vchshowvoucherlistmaxsize");
        if (vchshowvoucherlistmaxsize != null) {
            max_size = Integer.parseInt(vchshowvoucherlistmaxsize);
        }
        if (sourBillIds.size() > max_size) {
            return;
        }
        String entityid = view.getPageCache().get("cacheName");
        // External data keeps no single entity id, so the first model found among the source ids
        // stands in for the bill type.
        if ("ai_event".equals(entityid)) {
            Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(sourBillIds);
            if(billTypeGroups.size()>0) {
                entityid = billTypeGroups.keySet().iterator().next();
            }
        }
        Set<Long> voucherIds = new HashSet<>(16);

        String join = StringUtils.join(sourBillIds.toArray(), ",");
        // Only tracker rows with status '4' for this bill type and these bills give voucher ids.
        String sql_query = "select fgl_header_id from t_fah_evt_tracker where fstatus = '4' and fsrc_billtype = ? and fsrc_billid in (" + join + ")";
        try (DataSet queryDataSet = DB.queryDataSet(BuildVoucher.class.getName(), DBRoute.of("ai"), sql_query, new Object[]{entityid});) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                // Collected into a set, so several source bills sharing one voucher open it once.
                voucherIds.add(iterator.next().getLong("fgl_header_id"));
            }
        }

        this.openVoucherView(opResult, voucherIds, view);
    }

    private void showVoucherView(OperationResult opResult, Set<? extends Object> sourceId, IFormView view) {
        if (sourceId == null) {
            return;
        }
        //建议调整vchshowvoucherlistmaxsize
        int max_size = 1000;
        String vchshowvoucherlistmaxsize = SysParamConfig.get("vchshowvoucherlistmaxsize");
        if (vchshowvoucherlistmaxsize != null) {
            max_size = Integer.parseInt(vchshowvoucherlistmaxsize);
        }
        if (sourceId.size() > max_size) {
            return;
        }
        List<QFilter> filterList = new ArrayList<>();
        // Trackers are matched by source bill id, then narrowed by the bill-type filter that
        // DapVoucherUtil adds.
        filterList.add(new QFilter("sourcebillid", "in", sourceId));
        String entityid = view.getPageCache().get("cacheName");
        if ("ai_event".equals(entityid)) {
            Map<String, List<Long>> billTypeGroup = ExtDataQueryHelper.groupByBillType(sourceId.stream().map(e->(Long)e).collect(Collectors.toList()));
            if(billTypeGroup.size()>0) {
                entityid = billTypeGroup.keySet().iterator().next();
            }
        }
        DapVoucherUtil.addBillTypeFilter(entityid, filterList);
        DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker", "voucherid,booktype", filterList.toArray(new QFilter[0]));
        // No tracker rows means no vouchers to show, so nothing opens.
        if (daptrackers == null || daptrackers.length == 0) {
            return;
        }
        Set<Long> pks = new HashSet<>(daptrackers.length);
        for (DynamicObject tracker : daptrackers) {
            pks.add(tracker.getLong("voucherid"));
        }
        openVoucherView(opResult, pks, view);

    }

    // 打开单据列表，业务上只会选中相同模板生成的凭证，因此这里拿第一条处理
    private void openVoucherView(OperationResult opResult, Set<Long> voucherIds, IFormView view) {
        if (voucherIds.isEmpty()) {
            return;
        }
        // The first id also decides the voucher entity for the whole set.
        Long firstId = voucherIds.iterator().next();

        // Above 1000 vouchers nothing opens, whatever the system parameter says.
        if(voucherIds.size()>1000){
            return;
        }
        // The voucher entity key comes from a remote service; all ids are opened as that entity.
        String entity = (String) DispatchServiceHelper.invokeBizService("fi", "ai","BuildVoucherService","getVoucherEntity", new Object[]{firstId});

        if (voucherIds.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();

            // Counts the voucher's entry rows in the table named from the entity key; for an
            // entity key abc this is t_abcentry.
            long count = DB.query(DBRoute.of("gl"),"select count(1) as c from t_" + entity + "entry where fid = ? ",new Object[]{firstId} ,e2 ->{
                if (e2.next()) {
                    return e2.getLong("c");
                }
                return 0L;
            });
            // Vouchers with more than 10000 entries, or with none, are not opened.
            if(count > 10000){
                return;
            }
            if(count <= 0){
                return;
            }
            showParameter.setPkId(firstId);
            showParameter.setFormId(entity);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 增加权限编辑查看控制
            long userId = Long.parseLong(RequestContext.get().getUserId());
            // Stays 0 when the voucher has no row; otherwise the org of the last row read is used.
            long orgId = 0;
            try(DataSet ds = QueryServiceHelper.queryDataSet("buildVoucher_queryvoucher", entity,"org",
                    new QFilter[]{new QFilter("id", "=", firstId)}, null)) {
                for (Row row : ds) {
                    orgId = row.getLong("org");
                }
            }
            // A result of 1 means the user holds the fixed permission for the voucher's org, and
            // the voucher opens in edit mode; any other value opens it read-only.
            int i = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac", entity, "4715a0df000000ac");
            if (i == 1) {
                showParameter.setStatus(OperationStatus.EDIT);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
            }
            FahPermissionUtil.setIgnorePermissionIfFlagEnabled(showParameter);
            view.showForm(showParameter);
            // The result message is suppressed because the opened voucher already shows the
            // outcome.
            opResult.setShowMessage(false);
        } else {
            // Several vouchers open as a list limited to their ids, with filters hidden and blank
            // org and booktype parameters.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(entity);//凭证类型
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowFilter(false);//隐藏加号
            showParameter.setShowQuickFilter(false);//隐藏快速过滤
            FahPermissionUtil.setIgnorePermissionIfFlagEnabled(showParameter);
            for (Object pkid : voucherIds) {
                showParameter.addLinkQueryPkId(pkid);
            }
            showParameter.getCustomParams().put("org", "");
            showParameter.getCustomParams().put("booktype", "");
            view.showForm(showParameter);
            opResult.setShowMessage(false);
        }
    }

    private static String getGenVoucherKey(String entityname) {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityname);
        // Default key when the entity defines no operation of that type. If several match, the
        // last one wins, as the loop does not break.
        String genVoucherOptName = "generatevoucher";
        for (Map<String, Object> opt : opts) {
            String optType = (String)opt.get("type");
            if (optType.equalsIgnoreCase("generatevoucher")) {
                genVoucherOptName = (String)opt.get("key");
            }
        }
        return genVoucherOptName;
    }

    /**
     * 刷新单据内容
     */
    private void refreshData(IFormView view) {
        FahOperateUtil.refreshData(view);
    }

    private static boolean isShowVoucherView(IPageCache pageCache) {
        String val = pageCache.get(CACHE_KEY_SHOW_VOUCHER_VIEW);
        // A missing value means vouchers are shown; only an explicit "false" hides them.
        return null == val || "true".equals(val);
    }
}
