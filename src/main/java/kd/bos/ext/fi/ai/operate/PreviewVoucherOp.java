/*
 * Runs the voucher-preview operation from a bill or list view and picks one of two flows before
 * the operation executes. The new flow builds event, sub-ledger and GL data through
 * FahOperateUtil. The old flow checks the ai_dapconfig settings and the ai_daptracker records, and
 * may open a template picker first. Several steps stop the operation and open a confirm box or
 * modal form instead. Their answers come back through confirmCallBack or closedCallBack, which
 * re-run the operation or show the result. The page cache keys "cacheName" and
 * "preViewVoucher_operationKey" carry state between these steps, and the gl AppCache entries keyed
 * by page id carry the preview payload that doDisposeResult reads and then removes.
 */
package kd.bos.ext.fi.ai.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.v2.fah.BuildXLAAndGLUtils;
import kd.bos.ext.fi.ai.v2.fah.ExtDataQueryHelper;
import kd.bos.ext.fi.ai.v2.fah.FahSerializeHelper;
import kd.bos.ext.fi.ai.v2.fah.constant.CreateXlaMode;
import kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * <p>
 * 预览凭证操作(WEB版)
 * </p>
 */
@SuppressWarnings("unchecked")
public class PreviewVoucherOp extends DefaultEntityOperate implements IConfirmCallBack, ICloseCallBack {
    /**
     * logger
     */
    private static final Log logger = LogFactory.getLog(PreviewVoucherOp.class);

    /**
     * Prefix of the progress keys; showResult reads the failure text under "currProgress_error"
     * from the map returned by the tip form.
     */
    public static final String CURRTASKKEY = "currProgress";

    /**
     * Batch size handed to the operation framework; with the 1000-bill cap checked before
     * invocation, a selection never comes near this value.
     */
    protected int getBatchSize() {
        return Integer.MAX_VALUE;
    }

    /**
     * Returning false stops the operation. Example: the mode is DAP_REG_OPTION, the bills are
     * registered and create_mode is not yet set, so the mode form opens and false is returned;
     * closedCallBack later re-invokes with create_mode, and on that pass "2" takes the new flow
     * while any other value falls to the old one.
     */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {

        logger.info("PreviewVoucherOp_beforeInvokeOperation");
        // 如果传入单据数量大于1000，则提示错误。FORM端预览的限制。
        Set<Long> billIds = this.getSelectedBillIds();
        // Exactly 1000 bills are still accepted; 1001 or more are rejected before any mode lookup
        // or query.
        if (billIds.size() > 1000) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("超过1000张单不可以预览，请重新选择。", "PreviewVoucherOp_9", "bos-ext-fi"));
            return false;
        }

        // 根据生成模式参数决定走新模式还是老模式。
        String mode = BuildXLAAndGLUtils.createXlaMode();
        // 符合以下任意条件，直接走新模式
        //1.参数是新会计事件
        //2.参数是接入注册单据，且单据已注册
        if (CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode)                                                //（1.参数是新会计事件）
                || (CreateXlaMode.DAP_REG_NEW.getCode().equals(mode)                                        //（2.参数是接入注册单据）
                && BuildXLAAndGLUtils.checkHasRegBillWithData(this.getEntityId(), this.getSelectedBillIds()))) {
            // New flow: a license and registration check, then the event and GL build task.
            return buildXlaAndGLForm(result);
        } else if (CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode)                                      //3.参数是接入注册单据且单据已注册，由用户选择模式
                && BuildXLAAndGLUtils.checkHasRegBillWithData(this.getEntityId(), this.getSelectedBillIds())) {
            // Unset on the first click; closedCallBack sets it from the "fah_preview_mode" form's
            // answer when it re-invokes the operation.
            String createMode = this.getOption().getVariableValue("create_mode", null);
            if (null == createMode) {
                // 弹出选择生成模式界面
                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("fah_preview_mode");
                parameters.setCustomParam("pageId", this.getView().getPageId());
                parameters.setCustomParam("operateKey", this.getOperateKey());
                parameters.setCustomParam("entityId", this.getEntityId());
                parameters.setCustomParam("operatorName", getOperateName().getLocaleValue());
                // The action id must match the "fah_preview_mode" case in closedCallBack, or the
                // user's choice is dropped.
                parameters.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_preview_mode"));
                this.getView().showForm(parameters);
                return false;
            } else {
                // Any create_mode other than "2" falls out of this chain and ends in the old flow
                // below.
                if ("2".equals(createMode)) {//指定生成总账凭证模式
                    return buildXlaAndGLForm(result);
                }
            }
        } else if (CreateXlaMode.DAP_ORG_NEW.getCode().equals(mode)){                                       //4.组织启用范围控制
            // Tri-state result: null means only part of the selection is in the enabled org scope
            // (rejected), TRUE means all of it is (new flow), and FALSE falls through to the old
            // flow.
            Boolean hasRegOrg = BuildXLAAndGLUtils.checkHasRegOrgBillWithData(this.getEntityId(), this.getSelectedBillIds());
            if (null == hasRegOrg) {
                this.getView().showTipNotification(ResManager.loadKDString("当前选择的单据仅部分满足新会计事件库启用范围，请重新选择。", "BuildVoucher_18", "bos-ext-fi"));
                return false;
            } else if (Boolean.TRUE.equals(hasRegOrg)) {
                return buildXlaAndGLForm(result);
            }
        }

        // 继续执行老模式的流程。
        return previewDapVoucher(result);
    }

    /**
     * Old flow: the base class check runs first so the default confirm prompt is honoured, then
     * the preview-specific validation runs.
     */
    boolean previewDapVoucher(OperationResult result) {
        // 点击操作，默认有一次确认提示，需要增加调用父类的beforeInvokeOperation。
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }

        // 预览操作自定义
        return checkPreviewValid();
    }

    /**
     * Returns true only when a config row exists, isdap is on, no selected bill has a tracked
     * voucher, and the template picker is not needed. Every other path shows a message or form and
     * returns false.
     */
    boolean checkPreviewValid() {
        // （1）判断当前界面是否存在保存数据的操作,如果存在则提示保存单据。
        if (this.getView() instanceof IBillView) {
            IBillModel billModel = (IBillModel)this.getView().getModel();
            // A null key is treated like a blank one; together with the "0" check this catches a
            // bill form that has not yet been saved.
            String pkValue = billModel.getPKValue() == null ? "" : billModel.getPKValue().toString();
            if (StringUtils.isBlank(pkValue) || pkValue.equals("0")) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请先保存%s。", "PreviewVoucherOp_3", "bos-ext-fi",
                                this.getView().getFormShowParameter().getCaption()));
                return false;
            }
        }

        // 如果传入单据数量大于1000，则提示错误。FORM端预览的限制。
        Set<Long> billIds = this.getSelectedBillIds();
        // Repeats the cap because previewDapVoucher can reach this method without passing through
        // beforeInvokeOperation's check.
        if (billIds.size() > 1000) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("超过1000张单不可以预览，请重新选择。", "PreviewVoucherOp_9", "bos-ext-fi"));
            return false;
        }

        // （2）预览选中单据的时候，判断单据是否存在是否启用了参与生成凭证，要开启才能生成。
        List<QFilter> qFilters = new ArrayList<>(2);

        // Filled only for external data: the model code maps to the selected ids of that model. It
        // feeds both the config filter and the tracker filter below.
        Map<String, List<Long>> billTypeGroup = new HashMap<>(1);
        // 如果是外部数据，则根据选中的数据来决定过滤的单据类型
        boolean isAiEvent = "ai_event".equals(this.getEntityId());
        if (isAiEvent) {
            Set<Long> selectedBillIds = this.getSelectedBillIds();
            billTypeGroup.putAll(ExtDataQueryHelper.groupByBillType(selectedBillIds));
            // 外部数据仅支持单一的模型
            if (billTypeGroup.size() > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("不支持多选不同模型下的外部数据生成凭证。", "BuildVoucher_12", "bos-ext-fi"));
                return false;
            }
            String billType = billTypeGroup.keySet().iterator().next();
            // Old-model external data has no model code of its own, so the config is found through
            // the event class of the first selected record.
            if ("ai_event".equals(billType)) {
                // 单个老外部数据， 直接查找会计事件
                DynamicObject event = QueryServiceHelper.queryOne("ai_event", "eventclass.id",
                        new QFilter[] {new QFilter("id", "=", billIds.iterator().next())});
                qFilters.add(new QFilter("eventclass.id", "=", event.getLong("eventclass.id")));
                qFilters.add(new QFilter("billentity", "=", "ai_eventclass"));
            } else {
                // 其他模型的外部数据，按模型编码过滤
                qFilters.add(new QFilter("billentity", "=", billType));
            }
        } else {
            qFilters.add(new QFilter("billentity", "=", this.getEntityId()));
        }

        // 查询对应的配置，如果整个单据上无一开启，则提示不允许预览。
        DynamicObject config = QueryServiceHelper.queryOne("ai_dapconfig", "id,isdap,billentity,oper,isselecttemp",
                qFilters.toArray(new QFilter[0]));
        if (config != null) {
            boolean isdap = config.getBoolean("isdap");
            if (!isdap) {
                this.getView().showTipNotification(
                       ResManager.loadKDString("请先开启参与生成凭证。", "PreviewVoucherOp_5", "bos-ext-fi"));
                return false;
            }
            
            // （3）如果选中的数据已生成总账凭证，则不能预览。
            boolean isselecttemp = config.getBoolean("isselecttemp");
            // confirmCallBack reads this page-cache entry back as the bill type it uses to find
            // the vouchers.
            this.getView().getPageCache().put("cacheName", this.getEntityId());

            Set<Long> vids = new HashSet<>(billIds.size());
            List<QFilter> qFilters1 = new ArrayList<>(2);
            // 针对三级事件的单据处理
            if (isAiEvent) {
                // 按单据类型分开
                QFilter qFilter = QFilter.of("1!=1");
                for (Map.Entry<String, List<Long>> billTypeEntry : billTypeGroup.entrySet()) {
                    qFilter.or(new QFilter("sourcebillid", "in", billTypeEntry.getValue())
                            .and("billType", "=", billTypeEntry.getKey()));
                }
                qFilters1.add(qFilter);
            } else {
                qFilters1.add(new QFilter("sourcebillid", "in", billIds));
                qFilters1.add(new QFilter("billtype", "=", this.getEntityId()));
            }
            // 标识当前待生成凭证的，基础单据ID
            Set<Long> notBuildVouIds = new HashSet<>(billIds);
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("previewVoucher", "ai_daptracker", "sourcebillid,voucherid", qFilters1.toArray(new QFilter[0]),null)) {
                // 此处为数据预取，不需要分页，一次可以全部获取结果
                for (Row row : queryDataSet) {
                    Long voucherId = row.getLong("voucherid");
                    // A null or zero voucherid means the tracker row exists but no voucher was
                    // generated. Example: trackers 1→v10 and 2→0 give vids {10} and leave {2},
                    // which triggers the mixed-state message.
                    if (voucherId != null && voucherId != 0L) {
                        vids.add(voucherId);
                        notBuildVouIds.remove(row.getLong("sourcebillid"));
                    }
                }
            }

            //已生成的凭证ID，且还有未生产凭证的单据，则提示不能预览
            if (vids.size() > 0) {
                //如果存在未生成凭证的单据，则禁止预览
                if (notBuildVouIds.size() > 0) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("所选单据存在已生成凭证和未生成凭证，不支持预览。", "PreviewVoucherOp_7", "bos-ext-fi"));
                } else {
                    // Action id "preview"; the answer is handled in confirmCallBack, which opens
                    // the existing vouchers.
                    this.getView().showConfirm(ResManager.loadKDString("已生成总账凭证，是否联查？", "PreviewVoucherOp_1", "bos-ext-fi"), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("preview", this));
                }
                return false;
            } else {
                //（4）判断是否需要凭证模板选择（在单据没有预览或生成过凭证情况下）（isselecttemp）
                // 选择凭证模板
                Object tempIds = DispatchServiceHelper.invokeBizService("fi", "ai", "SelectTemplteService",
                        "getSelectSource", new Object[] {this.getEntityId(), billIds,true});
                Map<Object, List<Object>> temp = (Map<Object, List<Object>>)tempIds;

                // Stored so showPreVoucher can pass the operation key to the preview form it opens
                // later.
                this.getView().getPageCache().put("preViewVoucher_operationKey", this.getOperateKey());

                // 是否打开选择模板界面
                if (temp.get("useTemp") != null && isselecttemp) {
                    FormShowParameter formShow = new FormShowParameter();
                    formShow.setFormId("ai_selecttemplate");
                    formShow.setCustomParam("tempId", SerializationUtils.toJsonString(temp));
                    formShow.setCustomParam("sourceId", SerializationUtils.toJsonString(billIds));
                    formShow.setCustomParam("entityname", this.getEntityId());
                    formShow.setCustomParam("pageId", this.getView().getPageId());
                    formShow.setCustomParam("operationKey", this.getOperateKey());
                    formShow.getOpenStyle().setShowType(ShowType.Modal);
                    // The "selecttmp" case in closedCallBack runs the operation with the chosen
                    // templates.
                    formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "selecttmp"));
                    this.getView().showForm(formShow);
                    return false;
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先对该单据开启参与生成凭证。", "PreviewVoucherOp_6", "bos-ext-fi"));
            return false;
        }
        return true;
    }

    /**
     * 针对FAH新凭证生成模式在操作执行前的判断，根据不同选中的数据选择不同的行为
     * 
     * @param result
     * @return
     */
    boolean buildXlaAndGLForm(OperationResult result) {
        // Without the required module in the license list, the new flow is refused before any
        // other check.
        if (!LicenseServiceHelper.getLicenseModules().contains("2FMS=8GUFGGN")) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有“财务+供应链+制造分组”中“会计事件库”应用许可，请联系管理员。",
                    "PreviewVoucherOp_14", "bos-ext-fi"));
            return false;
        }
        // 点击操作，默认有一次确认提示，需要增加调用父类的beforeInvokeOperation。
        if (!super.beforeInvokeOperation(result)) {
            return false;
        }
        return checkBuildXlaAndGlFormValid();
    }

    /**
     * 新模式，FAH 生成凭证前校验
     * @return
     */
    boolean checkBuildXlaAndGlFormValid() {
        // Start time for the cost figure logged just before the build task starts.
        long start = System.currentTimeMillis();

        Set<Long> selectedBillIds = this.getSelectedBillIds();
        // Stays empty for ordinary bills; existGLVoucher receives it together with the isAiEvent
        // flag.
        Map<String, List<Long>> billTypeGroups = new HashMap<>(0);
        // 外部数据需按选中数据的模型分别校验
        boolean isAiEvent = "ai_event".equals(this.getEntityId());
        String realEntity = this.getEntityId();
        if (isAiEvent) {
            // 校验是否有选中的单据
            if (selectedBillIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据，外部数据仅支持列表选择单据生成总账凭证。",
                        "BuildVoucher_13", "bos-ext-fi"));
                return false;
            }
            // 外部数据校验：不支持旧模型的外部数据
            billTypeGroups = ExtDataQueryHelper.groupByBillType(selectedBillIds);
            // Checked before the single-model rule, so a selection mixing the old model with a new
            // one gets the old-model message.
            if (billTypeGroups.containsKey("ai_event")) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持旧模型的外部数据预览事件和子分类账。",
                        "PreviewVoucherOp_16", "bos-ext-fi"));
                return false;
            }
            // 外部数据校验： 只允许选择一种类型的外部数据
            if (billTypeGroups.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持选择多个不同模型对应的外部数据预览总账凭证。",
                        "PreviewVoucherOp_15", "bos-ext-fi"));
                return false;
            }
            // 选中的单据需要注册对应外部数据的接入
            List<String> notRegExtData = new LinkedList<>();
            // The earlier size check leaves at most one model here, so the joined message names a
            // single code.
            for (String billType : billTypeGroups.keySet()) {
                boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(billType);
                if (!hasReg) {
                    notRegExtData.add(billType);// 收集未接入的单据
                }
            }
            if (!notRegExtData.isEmpty()) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("外部数据模型（模型编码：%1$s）未进行单据接入注册。", "PreviewVoucherOp_17", "bos-ext-fi"),
                                String.join(",", notRegExtData)));
                return false;
            }
        } else {
            boolean hasReg = BuildXLAAndGLUtils.checkHasRegBill(realEntity);
            if (!hasReg) {
                // Fetched only to put the bill's display name and entity id into the message.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(realEntity);
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("单据类型“%1$s（%2$s）”未进行单据接入注册。", "PreviewVoucherOp_18", "bos-ext-fi"),
                        dataEntityType.getDisplayName().getLocaleValue(), realEntity));
                return false;
            }
        }

        // 如果选中的数据已生成总账凭证，就直接联查过去。
        boolean isExist = FahVoucherDao.existGLVoucher(isAiEvent, getEntityId(), selectedBillIds, billTypeGroups);
        if (isExist) {
            // Same page-cache handoff to confirmCallBack as in the old flow.
            this.getView().getPageCache().put("cacheName", this.getEntityId());
            this.getView().showConfirm(ResManager.loadKDString("已生成总账凭证，是否联查？", "PreviewVoucherOp_1", "bos-ext-fi"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("preview", this));
            return false;
        } else {
            OperateOption option = this.getOption();
            // A null option becomes an empty one, so the variables map can be logged and passed
            // on.
            option = (option == null ? OperateOption.create() : option);
            Map<String, String> optionMap = option.getVariables();
            long end = System.currentTimeMillis();
            logger.info("--XLA--EventAndXla, cost:{}ms, optionMap:{}", end - start, optionMap);
            // The build task decides whether the operation continues. Its result form closes with
            // action "fah_build_xla_gl_tip", which closedCallBack sends to showResult.
            return FahOperateUtil.invokeBuildXlaAndGlTipTask(this, optionMap);
        }
    }

    /**
     * 操作执行结果展示动作实现
     *
     * @param currentView
     * @param requestId
     * @param cacheDataMap
     */
    void showResult(IFormView currentView, long requestId, Map<String, String> cacheDataMap) {
        // cacheDataMap is the tip form's returned map. An "operationResult" entry means the
        // operation itself ran, while "currProgress_error" carries a failure message from the
        // task.
        Object error = cacheDataMap.get(CURRTASKKEY + "_" + "error");
        Object operationResult = cacheDataMap.get("operationResult");
        String or = operationResult == null ? null : operationResult.toString();
        // 是否成功
        String msg = ResManager.loadKDString("预览凭证成功。","PreviewVoucherOp_12", "bos-ext-fi");
        String opName = ResManager.loadKDString("预览凭证","PreviewVoucherOp_13", "bos-ext-fi");
        String genKey = cacheDataMap.get("operateKey");
        // Falls back to the entity's preview operation key when the map carries none.
        genKey = (genKey == null ? getPreVoucherKey(cacheDataMap.get("entityId")) : genKey);
        if (or != null) {// OperationResult存在，生成凭证按钮触发
            // The voucher-interface records made under this request id decide between the single
            // view, the list view, or a notification only.
            List<Long> voucherIfPks = FahVoucherDao.queryIfVoucherByRequestId(requestId);
            // The result arrives as serialized text and is rebuilt as an OperationResult before
            // being checked.
            OperationResult opResult = (OperationResult)DataEntitySerializer.deSerializerFromString(or,
                    OrmUtils.getDataEntityType(OperationResult.class));
            if (opResult.isSuccess()) {// 如果操作成功，进行消息提示处理
                if (StringUtils.isNotBlank(opResult.getMessage())) {
                    msg = opResult.getMessage();
                }
                // The success message stays up for 15000 ms. A non-blank message from the result
                // replaces the default text.
                currentView.showSuccessNotification(msg, 15000);
                // One record opens directly. Two or more open as a filtered list. Zero shows only
                // the notification.
                if (voucherIfPks.size() == 1) {
                    // 仅1条凭证分录标识，直接显示
                    this.showVoucherIf(currentView, voucherIfPks.get(0), genKey);
                } else if (voucherIfPks.size() > 1) {
                    showVoucherIfList(currentView, voucherIfPks, requestId, true, genKey);// 动态列表展示已生成的凭证分录标识
                }
            } else {// 如果操作失败,进行错误提示,或者展示结果
                // 1、没有生成凭证标识，且操作结果有自定义界面
                if (CollectionUtils.isEmpty(voucherIfPks) && FahOperateUtil.hasCustomResultView()) {
                    FahOperateUtil.showOperationResultMulti(currentView, opResult, opName, true);
                } else {
                    // 2、展示标识列表
                    showVoucherIfList(currentView, voucherIfPks, requestId, false, genKey);// 动态列表展示已生成的凭证分录标识（可能存在）
                }
            }
            refreshData(currentView);
        } else if (StringUtils.isNotBlank(error)) {
            currentView.showTipNotification(error.toString());
        } else {
            currentView.showSuccessNotification(msg);
            refreshData(currentView);
        }
    }

    /**
     * 刷新数据，当前为空实现
     *
     * @param view2
     */
    private void refreshData(IFormView view2) {
    }

    /**
     * Each call writes the current page id into the option returned by the base class. The preview
     * later uses it to find the view whose cache holds its data.
     */
    @Override
    public OperateOption getOption() {
        OperateOption option = super.getOption();
        option.setVariableValue("previewpageid", this.getView().getPageId());
        return option;
    }
    
    /**
     * doDisposeResult matches this text against a failure message to recognise "vouchers already
     * exist in every entrusted book".
     */
    private static String getString() {
        return ResManager.loadKDString("单据在所有委托核算账簿下都已生成凭证。","PreviewVoucherOp_0", "bos-ext-fi");
    }

    /**
     * After the operation runs, the result is handed to doDisposeResult, which either opens the
     * preview or shows the error.
     */
    @Override
    protected void afterInvokeOperation(OperationResult opResult) {
        super.afterInvokeOperation(opResult);
        IFormView view = this.getView();
        doDisposeResult(view, opResult);
    }

    /**
     * A single error that also fits the combined error-or-validate list is a bill validation error
     * that the framework already shows, so no second message is added.
     */
    @Override
    protected void afterOperationClose(OperationResult result) {
        List<OperateErrorInfo> errors = result.getAllErrorInfo();
        List<IOperateInfo> averrors = result.getAllErrorOrValidateInfo();
        if (errors != null && errors.size() > 0 && averrors != null && averrors.size() == 1) {
            // 单据校验错误，系统会自己提示
            return;
        }
        // 生成
        if (result.isSuccess()) {
            showSuccessMessage();
        }
    }

    /**
     * Only Yes is acted on. The action id is not checked, so both "preview" and "contentChange1"
     * end up here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        MessageBoxResult result = evt.getResult();
        // The bill type saved in the page cache by the validation step. For external data it is
        // replaced below by the model code of the selection.
        String billType = SessionManager.getCurrent().getView(getView().getPageId()).getPageCache().get("cacheName");
        if (MessageBoxResult.Yes.equals(result)) {
            // 获取勾选的sourcebillid
            Set<Long> sourceBillIds = new HashSet<>();
            // A list supplies every selected row's key, and a bill form supplies its own key; any
            // other view leaves the set empty, so nothing happens.
            if (getView() instanceof IListView) {
                // 列表
                IListView listView = (IListView)getView();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                if (!selectedRows.isEmpty()) {
                    selectedRows.forEach(o -> sourceBillIds.add((Long)o.getPrimaryKeyValue()));
                }
            } else if (getView() instanceof BillView) {
                // 单据
                sourceBillIds.add((Long)getView().getModel().getDataEntity().getPkValue());
            }

            boolean isAiEvent = "ai_event".equals(billType);

            if (!sourceBillIds.isEmpty()) {
                List<QFilter> filterList = new ArrayList<>();
                filterList.add(new QFilter("sourcebillid", "in", sourceBillIds));
                Map<String, List<Long>> billTypeGroup = new HashMap<>(0);
                if (isAiEvent) {
                    // 外部数据的情况下，需要根据选中的数据，获取对应的模型编码来进行过滤
                    billTypeGroup = ExtDataQueryHelper.groupByBillType(sourceBillIds);
                    if (billTypeGroup.size() > 0) {
                        // Takes the first model code, because the validation steps allowed only
                        // one model per selection.
                        billType = billTypeGroup.keySet().iterator().next();
                    }
                }
                // Zero voucherid rows are trackers without a voucher and would produce an id that
                // opens nothing.
                filterList.add(new QFilter("voucherid", "!=", 0L));
                DapVoucherUtil.addBillTypeFilter(billType, filterList);
                DynamicObjectCollection dapTrackers = QueryServiceHelper.query("ai_daptracker", "voucherid",
                        filterList.toArray(new QFilter[0]));
                if (dapTrackers != null && !dapTrackers.isEmpty()) {
                    Set<Long> voucherIds =
                            dapTrackers.stream().map(k -> k.getLong("voucherid")).collect(Collectors.toSet());
                    if (voucherIds.size() == 1) {
                        showVoucher(voucherIds.iterator().next());
                    } else {
                        showVoucherList(voucherIds);
                    }
                } else {
                    // 兼容老分录模型事件。
                    // 新流程一般不会有值
                    // 老分录模型走这里时：上面单据和模型是一对一的关系， 这里可以直接使用
                    Set<Long> voucherPks = FahVoucherDao.queryEvtTrackerInfo(isAiEvent, billType, sourceBillIds, billTypeGroup);
                    if (voucherPks.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("单据无需生成凭证。", "PreviewVoucherOp_19", "bos-ext-fi"));
                    } else if (voucherPks.size() == 1) {
                        this.showVoucher(voucherPks.iterator().next());
                    } else {
                        this.showVoucherList(voucherPks);
                    }
                }
            }
        }
    }

    /**
     * Opens one voucher in a new tab. It reads the voucher's org for the permission check, and
     * orgId stays 0 when no gl_voucher row matches.
     */
    private void showVoucher(long voucherId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(voucherId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        long orgId = 0;
        try(DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org",
                new QFilter[] {new QFilter("id", "=", voucherId)}, null)) {
            for (Row row : ds) {
                orgId = row.getLong("org");
            }
        }
        // The service supplies the form id, so the voucher may open in a form other than
        // gl_voucher.
        String entity = (String)DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
                "getVoucherEntity", new Object[] {voucherId});
        showParameter.setFormId(entity);
        // 校验权限，有权限就直接打开凭证编辑界面，没有就只能查看
        long userId = RequestContext.get().getCurrUserId();
        
        // A result of 1 grants edit, except when business vouchers are enabled for the org and the
        // entity is gl_voucher; then the voucher opens read-only.
        int i = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac", entity, "4715a0df000000ac");
        // 启用业务凭证时，总账凭证只能查看
        Boolean isbizvoucher = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(orgId);
        if (i == 1 && !(isbizvoucher && "gl_voucher".equals(entity))) {
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        // Opening is allowed without a further check. The custom parameter asks for rights to be
        // checked against the gl application.
        showParameter.setHasRight(true);
        // 按总账应用校验权限
        showParameter.setCustomParam("checkRightAppId", "gl");
        this.getView().showForm(showParameter);
    }

    /**
     * The entity of the first id sets the list form for every id, so all ids are shown in that one
     * list.
     */
    private void showVoucherList(Set<Long> voucherPks) {
        ListShowParameter showParameter = new ListShowParameter();
        long singleVchId = voucherPks.iterator().next();
        String entity = (String)DispatchServiceHelper.invokeBizService("fi", "ai", "BuildVoucherService",
                "getVoucherEntity", new Object[] {singleVchId});
        showParameter.setBillFormId(entity);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        // Each id is added as a link-query key, which limits the list to exactly these vouchers.
        // Filters are hidden so the user cannot widen it.
        for (Long pkid : voucherPks) {
            showParameter.addLinkQueryPkId(pkid);
        }

        // Blank org and booktype parameters are passed to the list form, presumably to override
        // any preset org or book filter.
        showParameter.getCustomParams().put("org", "");
        showParameter.getCustomParams().put("booktype", "");
        this.getView().showForm(showParameter);
    }

    /**
     * Read from the view each time it is called. beforeInvokeOperation and the checks call it
     * several times per click.
     */
    protected Set<Long> getSelectedBillIds() {
        return FahOperateUtil.getSelectedBillIds(this.getView());
    }

    /**
     * Dispatches on the action id given to each CloseCallBack this class creates; unknown ids are
     * ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        switch (key) {
            case "selecttmp": {
                // The concatenation turns a null return into text instead of passing null to the
                // JSON parser.
                String returnData = evt.getReturnData() + "";
                Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString(returnData, Map.class);
                if (map != null) {
                    String pageid = map.get("pageId");
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("tempId", map.get("souandtemp"));
                    create.setVariableValue("previewpageid", pageid);
                    // Build mode "false" together with the chosen template ids and preview page id
                    // drives the server-side run.
                    create.setVariableValue("build_mode", "false");// 前端生成
                    Set<Object> ids = SerializationUtils.fromJsonString(map.get("sourceId"), Set.class);
                    // The picker's operationKey is used when present; otherwise the entity's
                    // preview operation key is looked up.
                    String preKey = (null == map.get("operationKey") ? this.getPreVoucherKey(map.get("entityname"))
                            : map.get("operationKey"));
                    // Runs the operation directly rather than through the view. The result is then
                    // handled for the view that owns the preview page id.
                    OperationResult opResult =
                            OperationServiceHelper.executeOperate(preKey, map.get("entityname"), ids.toArray(), create);
                    doDisposeResult(SessionManager.getCurrent().getView(pageid), opResult);
                }
                break;
            }
            case "fah_preview_mode": {
                String returnData = (String)evt.getReturnData();
                Map<String, String> map = FahSerializeHelper.fromJsonString(returnData, Map.class);
                if (map != null) {
                    String pageId = map.get("pageId");
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("create_mode", map.get("create_mode"));
                    String genKey = map.get("operateKey");
                    genKey = (genKey == null ? getPreVoucherKey(map.get("entityId")) : genKey);
                    IFormView view = SessionManager.getCurrent().getView(pageId);
                    // Re-invokes the operation on the original view. beforeInvokeOperation then
                    // finds create_mode set and skips the mode form.
                    view.invokeOperation(genKey, create);
                }
                break;
            }
            case "fah_build_xla_gl_tip": {
                String returnData = (String)evt.getReturnData();
                Map<String, String> map = FahSerializeHelper.fromJsonString(returnData, Map.class);
                if (map != null) {
                    // The returned request id links showResult to the voucher-interface records
                    // made by the build task.
                    Long requestId = Long.valueOf(map.get("requestId"));
                    IFormView currentView = SessionManager.getCurrent().getView(map.get("pageId"));
                    showResult(currentView, requestId, map);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens one voucher-interface record read-only in a new tab. The operation key goes along as a
     * custom parameter.
     */
    private void showVoucherIf(IFormView currentView, Long pk, String genKey) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("fah_unrecord_voucher");
        showParameter.setPkId(pk);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        showParameter.getCustomParams().put("operateKey", genKey);
        currentView.showForm(showParameter);
    }

    /**
     * 多个凭证分录标识，展示列表
     *
     * @param currentView
     * @param voucherIfPks
     * @param requestId
     * @param isSuccess
     */
    private void showVoucherIfList(IFormView currentView, List<Long> voucherIfPks, Long requestId, boolean isSuccess, String genKey) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("fah_unrecord_voucher");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setShowFilter(false);
        listShowParameter.setShowQuickFilter(false);
        // 创建过滤条件，根据IDs精确查找单据，排除其它数据的干扰
        listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", voucherIfPks));
        listShowParameter.setCustomParam("isSuccess", isSuccess);
        listShowParameter.setCustomParam("requestId", requestId);
        listShowParameter.getCustomParams().put("operateKey", genKey);
        currentView.showForm(listShowParameter);
    }

    /**
     * Reads the preview payload from the gl AppCache under keys "accSys_<pageId>_...". The
     * "_perviewvouchernew" entry takes priority; without it, "_perviewvoucher" is shown as a
     * single preview. If both are blank, nothing opens.
     */
    private void showPreVoucher(IFormView view) {
        // 判断精细模式凭证标识
        IAppCache cache = AppCache.get("gl");
        String string = cache.get("accSys_" + view.getPageId() + "_perviewvouchernew", String.class);
        if (StringUtils.isBlank(string)) {
            string = cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
            String entityName = cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
            String billId = cache.get("accSys_" + view.getPageId() + "_billid", String.class);
            String isevent = cache.get("accSys_" + view.getPageId() + "_isevent", String.class);
            if (StringUtils.isNotBlank(string)) {
                String tempId = cache.get("accSys_" + view.getPageId() + "_vchtemplateid", String.class);
                FormShowParameter form = new FormShowParameter();
                form.setFormId("ai_previewvoucher");
                form.setCustomParam("voucher", string);
                form.setCustomParam("entityname", entityName);
                form.setCustomParam("isevent", isevent);
                form.setCustomParam("billId", billId);
                form.setCustomParam("tempId", tempId);
                form.setCustomParam("preView_operateKey", view.getPageCache().get("preViewVoucher_operationKey"));

                form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                form.setStatus(OperationStatus.VIEW);
                view.showForm(form);
            }
        } else {
            // 接受数据
            String entityName = cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
            String billId = cache.get("accSys_" + view.getPageId() + "_billid", String.class);
            String isevent = cache.get("accSys_" + view.getPageId() + "_isevent", String.class);
            if (StringUtils.isNotBlank(string)) {
                // In the new format the payload is a JSON map of preview entries.
                Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString(string, Map.class);
                String tempId = cache.get("accSys_" + view.getPageId() + "_vchtemplateid", String.class);
                // Example: a map with two entries opens the preview list; a single-entry map opens
                // the preview form with its "preview1" value.
                if (map.size() > 1) {
                    // 打开列表预览
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("ai_previewvoucherlist");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("voucher", string);
                    showParameter.setCustomParam("entityname", entityName);
                    showParameter.setCustomParam("isevent", isevent);
                    showParameter.setCustomParam("billId", billId);
                    showParameter.setCustomParam("tempId", tempId);
                    showParameter.setCustomParam("preView_operateKey", view.getPageCache().get("preViewVoucher_operationKey"));
                    showParameter.setStatus(OperationStatus.VIEW);
                    view.showForm(showParameter);
                } else {
                    // 打开单个预览界面。
                    FormShowParameter form = new FormShowParameter();
                    form.setFormId("ai_previewvoucher");
                    form.setCustomParam("voucher", map.get("preview1"));
                    form.setCustomParam("entityname", entityName);
                    form.setCustomParam("isevent", isevent);
                    form.setCustomParam("billId", billId);
                    form.setCustomParam("tempId", tempId);
                    form.setCustomParam("preView_operateKey", view.getPageCache().get("preViewVoucher_operationKey"));
                    form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    form.setStatus(OperationStatus.VIEW);
                    view.showForm(form);
                }
            }
        }
    }

    /**
     * Scans the entity's operations; the last one whose type is "previewvoucher"
     * (case-insensitive) sets the key. When none matches, "previewvoucher" itself is returned.
     */
    private String getPreVoucherKey(String entityname) {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityname);
        String genVoucherOptName = "previewvoucher";
        for (Map<String, Object> opt : opts) {
            String optType = (String)opt.get("type");
            if (optType.equalsIgnoreCase("previewvoucher")) {
                genVoucherOptName = (String)opt.get("key");
            }
        }
        return genVoucherOptName;
    }

    /**
     * 结果处理
     * 
     * @param view 视图
     */
    private void doDisposeResult(IFormView view, OperationResult opResult) {
        // Three outcomes: the "already generated" failure becomes a confirm prompt, any other
        // failure shows its first error, and success opens the preview from the cache. The finally
        // block always drops the two payload entries for the page, so a later run cannot show a
        // stale preview.
        try {
            if (!opResult.isSuccess()) {

                String message = opResult.getMessage();
                if (PreviewVoucherOp.getString().equals(message)) {
                    // Resets this operation's option, view and key so the confirm callback works
                    // against the view that showed the result.
                    setOption(OperateOption.create());
                    setView(view);
                    this.setOperateKey("previewvoucher");

                    // When the request came from a message callback, the confirm is skipped so the
                    // same prompt is not raised twice.
                    boolean isConfirm = "MessageCallBackType".equals(getParameter().get("sourceName"));
                    // 产生了凭证
                    if (!isConfirm) {
                        view.showConfirm(ResManager.loadKDString("已生成总账凭证，是否联查？", "PreviewVoucherOp_1", "bos-ext-fi"),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("contentChange1", this));
                    }

                    // Clearing both lists stops the framework from showing the failure as an error
                    // after the confirm prompt.
                    opResult.getAllErrorOrValidateInfo().clear();
                    opResult.getAllErrorInfo().clear();
                    return;
                }
                // 错误处理。
                if (opResult.getAllErrorOrValidateInfo().size() > 0) {
                    // The first detailed error, when there is one, replaces the summary message.
                    message = opResult.getAllErrorOrValidateInfo().get(0).getMessage();
                }
                view.showTipNotification(message);
                opResult.setShowMessage(true);
                return;
            }
    
            showPreVoucher(view);
        } finally {
            // Runs on every path, including the early returns above.
            IAppCache cache = AppCache.get("gl");
            cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
            cache.remove("accSys_" + view.getPageId() + "_perviewvouchernew");
        }
    }
}
