/*
 * Turns voucher-generation reports into entries on an OperationResult for a set of bill ids. The
 * public overloads parse the ids to Long and call the private method. That method reads
 * "ai_buildreport" rows created at or after the start time, in batches. A bill becomes a success
 * on a row with build state "0", or an error on a failed row that yields a message. The first such
 * row decides the bill. Bills that no row decides get a warning carrying the caller's error text,
 * or a default text when that is blank.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生成凭证结果
 */
public class DapOperationResultHelper {

    private static final Log log = LogFactory.getLog(DapOperationResultHelper.class);

    public static OperationResult buildResult(Object[] billIds, String error, OperationResult result, Date start){
        // Each id is converted with toString and Long.parseLong, so an id that is not a plain
        // number throws NumberFormatException; preBuild defaults to false here.
        return buildResult(Arrays.asList(billIds).stream().map(m -> Long.parseLong(m.toString())).collect(Collectors.toList()), error, result, start,false);
    }

    public static OperationResult buildResult(Object[] billIds, String error, OperationResult result, Date start,boolean preBuild){
        return buildResult(Arrays.asList(billIds).stream().map(m -> Long.parseLong(m.toString())).collect(Collectors.toList()), error, result, start,preBuild);
    }


    /**
     *
     * @param billIds 单据id
     * @param error 操作错误
     * @param result 操作结果
     * @param start 操作触发时间
     * @param preBuild 是否预生成（true:预生成）
     * @return 操作结果
     */
    private static OperationResult buildResult(List<Long> billIds, String error, OperationResult result, Date start,boolean preBuild){
        log.info("####buildResult--error:"+error+";boolean:"+ StringUtils.isNotBlank(error) +";preBuild:"+preBuild+";billSize:"+billIds.size());
        String DAP_ENTITY = "ai_buildreport";
        String SELECT_COLUMNS = "id,sourcebillno,fsourcebillid,buildstate,entryentity.message,entryentity.errlevel,entryentity.seq,errorresult,isexceptionreport";
        // Ascending buildstate puts state "0" rows ahead of failed states, and within a state the
        // newest report comes first. So a bill that has both a success and a failure row is
        // reported as a success.
        String ORDER_BY = "buildstate asc,createtime desc";//升序  倒序

        //分批取
        List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(billIds, 2000);

        //尚未得到结果的单据
        Set<Long> additionMessageBillids = new HashSet<>(billIds);

        for (List<Long> bills : splitbatch) {
            //查找生成凭证记录
            QFilter qFilter = new QFilter("fsourcebillid", "in", bills).and(new QFilter("createtime", ">=", start));
            if(!preBuild){
                //非预生成时排除类型为4的记录
                qFilter.and(new QFilter("buildvouchertype","!=","4"));
            }

            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    DapOperationResultHelper.class.getName(), DAP_ENTITY,
                    SELECT_COLUMNS, qFilter.toArray(), ORDER_BY)) {

                Iterator<Row> iterator = ds.iterator();
                while(iterator.hasNext()){
                    Row row = iterator.next();
                    Long billid = row.getLong("fsourcebillid");
                    // Later rows of a bill that is already decided are skipped; the query returns
                    // one row per report entry, so one report can give several rows.
                    if(!additionMessageBillids.contains(billid)){
                        continue;
                    }
                    // State "0" means the build succeeded, so the bill id goes into the success
                    // ids and no error is added.
                    if("0".equals(row.getString("buildstate"))){
                        result.getSuccessPkIds().add(billid);
                        //已经有结果了 移除该单据 防止下一次循环对该单据再次判断错误结果
                        additionMessageBillids.remove(billid);
                    }else{
                        // For a failed row, the message is taken from the exception text or from
                        // an entry with error level "2". For example, a 30-character errorresult
                        // is used as is, while a null, empty or 60-character one is replaced by
                        // the default hint. A row with another error level gives no message.
                        String message = null;
                        if(row.getBoolean("isexceptionreport")){
                            //异常报告 取异常信息 长度过长 或者为null则默认给出提示 异常信息请自助排查
                            String errorResult = row.getString("errorresult");
                            message = errorResult != null && !errorResult.isEmpty() && errorResult.length() <= 50 ? errorResult : ResManager.loadKDString("生成凭证异常，请查看凭证生成报告的异常堆栈信息。", "DapOperationResultHelper_3", "bos-ext-fi");
                        }else if(row.getString("entryentity.errlevel") != null && "2".equalsIgnoreCase(row.getString("entryentity.errlevel").trim())){
                            //错误级别为2时取分录信息
                            message = row.getString("entryentity.message");
                        }

                        // When a failed row gives no message, the bill stays pending, so a later
                        // row or the final warning loop can still report it.
                        if(message != null){
                            additionMessageBillids.remove(billid);
                            OperateErrorInfo errorInfo = new OperateErrorInfo();
                            errorInfo.setLevel(ErrorLevel.Error);
                            errorInfo.setMessage(message);
                            errorInfo.setPkValue(billid);
                            errorInfo.setTitle(ResManager.loadKDString("生成凭证", "DapOperationResultHelper_0", "bos-ext-fi"));
                            result.addErrorInfo(errorInfo);
                        }
                    }
                }
            }
        }

        // Bills with no deciding row are reported as warnings rather than errors, with the
        // caller's error text when it is not blank.
        for (Long id : additionMessageBillids) {
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Warning);
            errorInfo.setMessage(StringUtils.isNotBlank(error)?error:ResManager.loadKDString("生成凭证失败，详细信息请查看凭证生成报告。", "DapOperationResultHelper_2", "bos-ext-fi"));
            errorInfo.setPkValue(id);
            errorInfo.setTitle(ResManager.loadKDString("生成凭证", "DapOperationResultHelper_0", "bos-ext-fi"));
            result.addErrorInfo(errorInfo);
        }
        return result;
    }


}
