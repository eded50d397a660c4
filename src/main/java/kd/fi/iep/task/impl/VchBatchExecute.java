/*
 * Runs voucher generation for an intelligent scheme. Both entry paths first store the voucher
 * operation name and build a VoucherBatchBuildExecService from the same context values and this
 * executor. doExecute runs it serially with executeBatch. When parallel generation is enabled,
 * getParallelParam instead hands that service's dataset, group-bys and org field to the parallel
 * runner. invokeOperation sends "buildvoucher" to ai_vchtemplate with one template object per
 * bill.
 */
package kd.fi.iep.task.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.task.AbstractExecute;
import kd.fi.iep.task.IntellExecuteContext;
import kd.fi.iep.task.VoucherBatchBuildExecService;
import kd.fi.iep.task.parallel.ParallelExecuteParam;

/**
 *<p>凭证批量生成</p>
 */
public class VchBatchExecute extends AbstractExecute {
    /**
     * Cloud and application identifiers used with FiBillParamUtil to read the parallel voucher
     * switch.
     */
    public static final String FI_CLOUD_ID = "83bfebc8000002ac";//财务云
    public static final String IEP_APP_ID = "3815fd11000209ac";//应用智能核算应用
    public VchBatchExecute(IntellExecuteContext ctx) {
        super(ctx);
    }

    @Override
    public boolean isParallelSupported() {
        IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        if (exceOperInfo == null) {
            return false;
        }
        if (exceOperInfo.isSingle()){
            return false;//兼容单条执行方案
        }

        // Restricts the parameter lookup to the scheme's business entity.
        QFilter filter = new QFilter("entity", "=", exceOperInfo.getBussiness());
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        return FiBillParamUtil.getBooleanValue(FI_CLOUD_ID, IEP_APP_ID,
                "fi.iep.intellschema.parallel.genvoucher", filters);
    }

    @Override
    public ParallelExecuteParam getParallelParam() {
        IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        String operName = FormDesignDao.getOperationNameWithVoucher(exceOperInfo.getBussiness(), exceOperInfo.getOper());
        exceOperInfo.setOperName(operName);
        List<QFilter> dataFilter = getExceDataCollectionFilter();
        VoucherBatchBuildExecService vbes = new VoucherBatchBuildExecService(ctx.getSchemeExecInfo(), dataFilter, ctx.getTaskId(),
                ctx.getType(), ctx.getSumLogId(), exceOperInfo.getOperLogId(), this);
        // The service builds the bill dataset and reports which fields to group by and which field
        // holds the organisation.
        VoucherBatchBuildExecService.VoucherDataSetResult dsResult = vbes.buildDataSet();
        ParallelExecuteParam param = new ParallelExecuteParam();
        param.setDataSet(dsResult.billData);
        param.setGroupbys(dsResult.groupbys);
        param.setOrgField(dsResult.orgFieldName);
        // The parallel batch size is never below 10000: 500 per batch gives 10000, and 20000 stays
        // 20000.
        param.setBatchSize(Math.max(exceOperInfo.getEachbatchsize(), 10000));
        return param;
    }

    @Override
    public void doExecute() {
        IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        String operName = FormDesignDao.getOperationNameWithVoucher(exceOperInfo.getBussiness(), exceOperInfo.getOper());
        exceOperInfo.setOperName(operName);
        List<QFilter> dataFilter = getExceDataCollectionFilter();
        new VoucherBatchBuildExecService(ctx.getSchemeExecInfo(), dataFilter, ctx.getTaskId(), ctx.getType(), ctx.getSumLogId(), exceOperInfo.getOperLogId(), this)
                .executeBatch();
    }

    @Override
    protected OperationResult invokeOperation(Object[] ids, OperateOption option) {
        IntellExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        if ("buildvoucher".equals(exceOperInfo.getOper())) {
            return OperationServiceHelper.executeOperate("buildvoucher", "ai_vchtemplate",
                    getGenVoucherMetaObj(exceOperInfo.getBussiness(), ids, exceOperInfo.getSchemaId()), option);
        }
        return OperationServiceHelper.executeOperate(exceOperInfo.getOper(), exceOperInfo.getBussiness(), ids, option);
    }

    /**
     * Builds one new ai_vchtemplate object per bill, with its id set to the bill id, the source
     * entity in fsourcebill and the scheme id as text in fxml; an empty id array gives an empty
     * result.
     */
    private DynamicObject[] getGenVoucherMetaObj(String srcEntity, Object[] billIds, Long intelschemaId) {
        List<DynamicObject> templates = new ArrayList<>(billIds.length);
        for (int i = 0; i < billIds.length; i++) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("ai_vchtemplate");
            dy.set("fsourcebill", srcEntity);
            dy.set("id", billIds[i]);
            dy.set("fxml", intelschemaId.toString());
            templates.add(dy);
        }
        return templates.toArray(new DynamicObject[0]);
    }

}
