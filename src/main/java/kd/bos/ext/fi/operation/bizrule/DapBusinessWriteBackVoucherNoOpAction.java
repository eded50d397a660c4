/*
 * When a general-ledger voucher operation finishes, writes changed voucher numbers back into the
 * generation report tables. afterExecuteOperationTransaction returns early for other entities, for
 * operations with isdap set to "true", and when no voucher both had billno changed and has source
 * type "4". Otherwise it collects a map from voucher id to number and hands it to a one-off pool
 * thread that keeps the request's trace id. That thread updates the old report table with batched
 * SQL and then the new report entity through LogORM. Exceptions are logged and not rethrown, so
 * the voucher operation is not affected.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 总账凭证编号变更后，回写到dap生成清单中
 */
public class DapBusinessWriteBackVoucherNoOpAction extends AbstractOpBizRuleAction {
    private static final Log log = LogFactory.getLog(DapBusinessWriteBackVoucherNoOpAction.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        try {
            if (!"gl_voucher".equals(this.billEntityType.getName())) {
                return;
            }
            OperateOption option = this.getOption();
            // An option without the variable yields "", which does not match "true", so the
            // write-back goes ahead.
            String isDap = option.getVariableValue("isdap", "");
            log.info("--DAP--Start to write back voucher number,param isdap: {}.", isDap);
            if ("true".equals(isDap)) {
                //dap自身发起的操作无需回写
                return;
            }
            DynamicObject[] vouchers = e.getDataEntities();
            log.info("--DAP--voucher count:{}", vouchers.length);
            if (vouchers.length == 0) {
                return;
            }
            //过滤出修改了凭证编号并且来源类型为4的凭证
            IDataEntityProperty property = this.billEntityType.findProperty("billno");
            // The property ordinal indexes the voucher's last dirty flags, which tell whether
            // billno was changed by the operation.
            int vchNoOrdinal = property.getOrdinal();
            Map<Long, String> id2VchNo = new HashMap<>(vouchers.length);
            for (DynamicObject voucher : vouchers) {
                boolean changeFlags = voucher.getLastDirty().get(vchNoOrdinal);
                if (changeFlags && "4".equals(voucher.getString("sourcetype"))) {
                    long vchId = voucher.getLong("id");
                    String vchNo = voucher.getString("billno");
                    id2VchNo.put(vchId, vchNo);
                }
            }
            log.info("--DAP--dap generate voucher count:{}", id2VchNo.size());
            if (id2VchNo.isEmpty()) {
                return;
            }
            // The trace id is read on the calling thread and set again inside the task, so the
            // pool thread's logs share it.
            String traceId = RequestContext.get().getTraceId();
            //另开线程回写清单
            ThreadPools.executeOnce("DapBusinessWriteBackVoucherNoOpAction", () -> {
                // 异步线程中沿用原traceId
                RequestContext.get().setTraceId(traceId);
                try {
                    writeBackVoucherNo(id2VchNo);
                } catch (Exception ex1) {
                    log.error("--DAP--Write back voucher number error");
                    log.error(ex1);
                }
            });
        } catch (Exception ex) {
            // Any failure before the async handoff, such as a missing billno property, is only
            // logged.
            log.error(ex);
        }
    }

    /**
     * 清单中回写凭证编号
     *
     * @param id2VchNo
     */
    static void writeBackVoucherNo(Map<Long, String> id2VchNo) {
        //老数据模型
        writeBackOldReport(id2VchNo);
        //新数据模型
        writeBackNewReport(id2VchNo);
    }

    /**
     * 老清单回写凭证编号
     */
    static void writeBackOldReport(Map<Long, String> id2VchNo) {
        Set<Long> vchIds = id2VchNo.keySet();
        //组织参数
        List<Object[]> updateParams = new ArrayList<>(vchIds.size());
        // Each parameter array follows the placeholder order of the update: number first, then
        // voucher id.
        id2VchNo.forEach((vid, vno) -> updateParams.add(new Object[]{vno, vid}));
        log.info("--DAP--Start to write back old report,report count:{}", updateParams.size());
        if (!updateParams.isEmpty()) {
            // The earliest creation time is queried once over all voucher ids, before batching,
            // and every batch reuses it.
            Date minDate = queryReportMinDate(vchIds);
            // The old report update goes out in batches of size 1000.
            List<List<Object[]>> splitBatch = DapBuildVoucherCommonUtil.splitbatch(updateParams, 1000);
            for (List<Object[]> batch : splitBatch) {
                updateOldReport(batch, minDate);
            }
        }
    }

    private static Date queryReportMinDate(Collection<Long> vchIds) {
        DBRoute dbRoute = DBRoute.of("ai");
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select min(fcreatetime) as mindate from t_ai_buildreport where ");
        sqlBuilder.appendIn("fglvoucherid", vchIds.toArray());
        // Returns null when the query yields no row or min over no matching rows is null. In that
        // case updateOldReport runs without a sharding hint.
        return DB.query(dbRoute, sqlBuilder, r -> {
            Date mindate = null;
            if (r.next()) {
                mindate = r.getDate("mindate");
            }
            return mindate;
        });
    }

    private static void updateOldReport(List<Object[]> updateParams, Date minDate) {
        DBRoute dbRoute = DBRoute.of("ai");
        String updateReportSql = "update t_ai_buildreport set fglvoucherno=? where fglvoucherid=?";
        if (minDate != null) {
            // The hint limits the sharded update to rows with fcreatetime at or after minDate, and
            // try-with-resources clears it after the batch.
            try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_ai_buildreport", new HintCondition("fcreatetime", FilterType.ge, minDate)).prepareShardingIndex()) {
                DB.executeBatch(dbRoute, updateReportSql, updateParams);
            }
        }else {
            DB.executeBatch(dbRoute, updateReportSql, updateParams);
        }
    }

    static void writeBackNewReport(Map<Long, String> id2VchNo) {
        Set<Long> vchIds = id2VchNo.keySet();
        LogORM logORM = LogORM.create();
        List<DynamicObject> batchUpdateNewReports = new ArrayList<>(vchIds.size());
        List<List<Long>> vchBatch = DapBuildVoucherCommonUtil.splitbatch(new ArrayList<>(vchIds), 1000);
        for (List<Long> batch : vchBatch) {
            // Voucher ids are queried 1000 at a time to bound the size of the in-filter, with a
            // row limit of 10,000,000 per query.
            QFilter[] vchFilter = new QFilter("glvoucher", "in", batch).toArray();
            List<DynamicObject> newReports = logORM.query("ai_newbuildreporthead", "id,glvoucher,glvoucherno", vchFilter, 10000000, 0);
            for (DynamicObject newReport : newReports) {
                long vchId = newReport.getLong("glvoucher");
                String vchNo = newReport.getString("glvoucherno");
                String newVchNo = id2VchNo.get(vchId);
                // Only reports whose stored number differs from the new one are changed and
                // queued, so unchanged rows cause no update.
                if (!vchNo.equals(newVchNo)) {
                    newReport.set("glvoucherno", newVchNo);
                    batchUpdateNewReports.add(newReport);
                }
            }
        }
        log.info("--DAP--Start to write back new report,report count:{}", batchUpdateNewReports.size());
        if (!batchUpdateNewReports.isEmpty()) {
            List<List<DynamicObject>> splitBatch = DapBuildVoucherCommonUtil.splitbatch(batchUpdateNewReports, 1000);
            for (List<DynamicObject> batch : splitBatch) {
                // Changed reports are saved in batches of size 1000 through the same LogORM
                // instance.
                logORM.update(batch);
            }
        }
    }

}
