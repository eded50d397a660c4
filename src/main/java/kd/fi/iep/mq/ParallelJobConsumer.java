/*
 * Processes one parallel sub-task per MQ message. It turns the message into a ParallelJobMessage,
 * checks through ParallelJobService that the main task's heartbeat is alive, claims the entry,
 * loads its ID list, runs the configured operation, then writes the execution log and the entry
 * status. The log write and the status update run inside one new transaction. Each exit path of
 * onMessage acks the message, including skips, unreadable messages and unexpected exceptions, so
 * failures show up in entry status and logs rather than through redelivery.
 */
package kd.fi.iep.mq;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.iep.dao.FormDesignDao;
import kd.fi.iep.dao.IntellAccountSchemaExecLogDao;
import kd.fi.iep.enums.ExecuteStatus;
import kd.fi.iep.info.IntellExceOperInfo;
import kd.fi.iep.task.parallel.ParallelJobMessage;
import kd.fi.iep.task.parallel.ParallelJobService;

/**
 * 并行执行 MQ 消费者 (Consumer)
 *
 * 一条 MQ 消息为一个并行子任务，消费流程 (每条消息):
 *   1. 反序列化消息 → ParallelJobMessage
 *   2. 检查主任务心跳是否存活
 *   3. 抢占子任务（置为运行中）
 *   4. 解析 params 获取数据 IDs
 *   5. 调用 OperationServiceHelper.executeOperate 执行操作
 *   6. 记录执行日志
 *   7. 更新子任务状态 (FINISHED / ERROR)，与日志同一事务提交
 *   8. ack 消息
 */
public class ParallelJobConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(ParallelJobConsumer.class);

    /**
     * One service instance per consumer. It is used for the heartbeat check, the entry claim,
     * loading params and every status update.
     */
    private final ParallelJobService jobService = new ParallelJobService();

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        ParallelJobMessage jobMessage = null;
        try {
            // 1. 反序列化消息
            jobMessage = deserializeMessage(message);
            // deserializeMessage returns null for unsupported message types; acking drops such a
            // message instead of letting it be delivered again.
            if (jobMessage == null) {
                logger.error("MQ消息反序列化失败: messageId={}", messageId);
                acker.ack(messageId);
                return;
            }

            Long jobId = jobMessage.getFid();
            Long entryId = jobMessage.getEntryId();
            // Read once here so the execution log written in step 6 carries the same trace id as
            // this consumer's log lines.
            final String traceId = RequestContext.get().getTraceId();

            logger.info("开始消费并行子任务: jobId={}, entryId={}, entity={}, oper={}, traceId={}",
                    jobId, entryId, jobMessage.getEntity(), jobMessage.getOper(), traceId);

            // 2. 检查主任务心跳是否存活
            if (!jobService.isMainTaskAlive(jobId)) {
                logger.info("主任务心跳超时，跳过子任务: jobId={}, entryId={}", jobId, entryId);
                // The entry is closed with a localized reason and the message is acked, so the
                // stale sub-task is not run.
                jobService.skipEntry(entryId, ResManager.loadKDString("主任务心跳超时，可能已异常。",
                        "ParallelJobConsumer_0", "bos-ext-fi"));
                acker.ack(messageId);
                return;
            }

            // 3. 抢占子任务
            boolean locked = jobService.tryLockEntryToRunning(entryId);
            // A false result means the entry was not claimed here, so nothing runs and the message
            // is acked. A second delivery of an already-claimed entry therefore does no work.
            if (!locked) {
                logger.info("子任务已被其他消费者处理，跳过: entryId={}", entryId);
                acker.ack(messageId);
                return;
            }

            // 4. 解析数据IDs
            String paramsJson = jobService.loadParams(entryId);
            List<Long> dataIds = parseIds(paramsJson);
            if (dataIds == null || dataIds.isEmpty()) {
                logger.info("子任务无数据ID，标记为FINISHED: entryId={}", entryId);
                jobService.updateEntryStatus(entryId, "FINISHED", null);
                acker.ack(messageId);
                return;
            }

            // 5. 执行操作
            OperationResult result = null;
            // A non-null errorMsg is what routes the status step below to ERROR.
            String errorMsg = null;
            ExecuteStatus executeStatus;

            try {
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        // Exceptions are caught inside the transaction so that the log and status
                        // are still written in it.
                        result = executeOperation(jobMessage, dataIds);
                    } catch (Exception e) {
                        logger.error("子任务执行操作异常: entryId={}", entryId, e);
                        // 异常无消息时用其字符串形式，保证仍按失败处理
                        errorMsg = truncateErrorMsg(e.getMessage() != null ? e.getMessage() : e.toString());
                    }

                    // 6. 记录执行日志
                    // Written before the status and committed with it, so once the main task sees
                    // every entry finished, the operation log already holds this batch's counts.
                    // result may be null here.
                    try {
                        IntellAccountSchemaExecLogDao.updateExecuteLog(
                                jobMessage.getOperLogId(), result, buildExceOperInfo(jobMessage), dataIds.toArray(), traceId);
                    } catch (Exception e) {
                        // A failed log write is only logged, so the entry status below is still
                        // set.
                        logger.error("子任务记录执行日志异常: entryId={}", entryId, e);
                    }

                    // 7. 更新子任务状态
                    if (errorMsg != null) {
                        executeStatus = ExecuteStatus.FAIL;
                        jobService.updateEntryStatus(entryId, "ERROR", errorMsg);
                    } else {
                        executeStatus = (result != null && result.isSuccess())
                                ? ExecuteStatus.FINISH
                                : ExecuteStatus.FAIL;
                        jobService.updateEntryStatus(entryId, "FINISHED", null);
                    }
                }
            } catch (Exception e) {
                // Reached when opening, committing or updating inside the transaction throws. The
                // message is still acked below.
                logger.error("子任务事务异常: entryId={}", entryId, e);
                executeStatus = ExecuteStatus.FAIL;
            }

            logger.info("子任务消费完成: entryId={}, status={}", entryId, executeStatus);

            // 8. ack 消息
            acker.ack(messageId);

        } catch (Exception e) {
            // Last-resort handler. The ack is attempted anyway, and a failing ack is only logged.
            // A null message also ends up here.
            logger.error("MQ消费异常: messageId={}", messageId, e);
            try {
                acker.ack(messageId);
            } catch (Exception ackEx) {
                logger.error("ack异常: messageId={}", messageId, ackEx);
            }
        }
    }

    /**
     * 构建日志对象
     */
    private IntellExceOperInfo buildExceOperInfo(ParallelJobMessage message) {
        // Message ids, entity and operation are copied as given. The schema row is looked up by
        // businessJobId on each call.
        IntellExceOperInfo info = new IntellExceOperInfo();
        info.setSchemaId(message.getBusinessJobId());
        info.setBussiness(message.getEntity());
        info.setOper(message.getOper());
        info.setSumLogId(message.getSumLogId());
        info.setOperLogId(message.getOperLogId());

        DynamicObject schema = QueryServiceHelper.queryOne("gl_intellexecschema", "number,name,executor,executor.name",
                new QFilter[]{new QFilter("id", "=", message.getBusinessJobId())});
        // When no schema row matches, number, name and executor stay unset on the info object.
        if (schema != null) {
            info.setSchemaNumber(schema.getString("number"));
            info.setSchemaName(schema.getString("name"));
            info.setCreatorId(schema.getLong("executor"));
            info.setCreatorName(schema.getString("executor.name"));
        }
        String operName = FormDesignDao.getOperationNameWithVoucher(message.getEntity(), message.getOper());
        info.setOperName(operName);
        String bussinessName = FormDesignDao.getFormName(message.getEntity());
        info.setBussinessName(bussinessName);
        return info;
    }

    /**
     * 构建 OperateOption（保留方案级参数）
     */
    private OperateOption buildOperateOption(ParallelJobMessage message) {
        // The option carries the schema id under the gl_intellexecschema key, plus one variable
        // per operateParams key with its value as a string. For example, {"a":1,"b":null} sets a
        // to "1" and b to "". If the JSON cannot be parsed, the error is logged and only the
        // schema id remains.
        OperateOption option = OperateOption.create();

        // 设置方案 ID
        if (message.getBusinessJobId() != null) {
            option.setVariableValue("gl_intellexecschema", message.getBusinessJobId().toString());
        }

        // 写入 operateParams 中的参数
        String operateParamsJson = message.getOperateParams();
        if (operateParamsJson != null && !operateParamsJson.isEmpty()) {
            try {
                JSONObject params = JSONObject.parseObject(operateParamsJson);
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    option.setVariableValue(key, value == null ? "" : value.toString());
                }
            } catch (Exception e) {
                logger.warn("解析 operateParams 失败，忽略: entryId={}, params={}",
                        message.getEntryId(), operateParamsJson);
            }
        }

        return option;
    }

    /**
     * 执行操作（根据操作类型选择路径）
     *
     * 普通操作: 传递整个 dataIds 数组
     * 凭证操作: 分别封装为多个 ai_vchtemplate 业务实体，批量执行
     */
    private OperationResult executeOperation(ParallelJobMessage message, List<Long> dataIds) {
        String entity = message.getEntity();
        String oper = message.getOper();
        OperateOption option = buildOperateOption(message);

        // The boxed Long ids become the Object[] that both operation paths take.
        Object[] ids = dataIds.toArray();

        // 凭证操作需要特殊处理：分别封装为多个 ai_vchtemplate 业务实体，批量执行
        if ("buildvoucher".equals(oper)) {
            return executeVoucherOperation(entity, ids, message, option);
        }

        // 普通操作：传递整个 dataIds 数组
        return OperationServiceHelper.executeOperate(oper, entity, ids, option);
    }

    /**
     * 执行凭证操作
     *
     * 为每个 id 新建一个 ai_vchtemplate 对象，设置 fsourcebill/id/fxml，
     * 然后一次传入整个对象数组批量执行。
     */
    private OperationResult executeVoucherOperation(String srcEntity, Object[] ids,
            ParallelJobMessage message, OperateOption option) {
        Long businessJobId = message.getBusinessJobId();
        // One ai_vchtemplate object per id: fsourcebill holds the source entity, id holds the data
        // id, and fxml holds the schema id as text. For ids [7, 9] two objects are built, and all
        // of them are sent in a single executeOperate call.
        DynamicObject[] voucherMetaObjs = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("ai_vchtemplate");
            dy.set("fsourcebill", srcEntity);
            dy.set("id", ids[i]);
            dy.set("fxml", businessJobId.toString());
            voucherMetaObjs[i] = dy;
        }
        return OperationServiceHelper.executeOperate("buildvoucher", "ai_vchtemplate", voucherMetaObjs, option);
    }

    /**
     * 解析 params JSON 获取数据 IDs
     * params 格式: {"ids": [1,2,3,...]}
     */
    @SuppressWarnings("unchecked")
    private List<Long> parseIds(String paramsJson) {
        // Expects a map with an "ids" list. A null or blank string, a missing key or a parse
        // failure yields an empty list.
        if (paramsJson == null || paramsJson.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(
                    paramsJson, Map.class);
            if (params != null && params.get("ids") != null) {
                List<Object> rawList = (List<Object>) params.get("ids");
                List<Long> ids = new ArrayList<>(rawList.size());
                // Each element is read through Number, so JSON integers of any size convert. For
                // example, {"ids":[1,2]} gives [1L, 2L]. A non-numeric element throws, and the
                // whole list is dropped in favour of the empty result.
                for (Object obj : rawList) {
                    ids.add(((Number) obj).longValue());
                }
                return ids;
            }
        } catch (Exception e) {
            logger.error("解析params JSON失败: {}", paramsJson, e);
        }
        return new ArrayList<>();
    }

    /**
     * 反序列化 MQ 消息
     */
    private ParallelJobMessage deserializeMessage(Object message) {
        // Already-typed messages are returned unchanged; only Map messages are rebuilt field by
        // field.
        if (message instanceof ParallelJobMessage) {
            return (ParallelJobMessage) message;
        }
        // Map 形式的消息逐字段转换
        if (message instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) message;
            ParallelJobMessage msg = new ParallelJobMessage();
            // Numbers are read through Number so Integer and Long both work. Absent keys leave the
            // field null, and only these eight fields are copied from the map.
            if (map.get("fid") != null) {
                msg.setFid(((Number) map.get("fid")).longValue());
            }
            if (map.get("entryId") != null) {
                msg.setEntryId(((Number) map.get("entryId")).longValue());
            }
            msg.setEntity((String) map.get("entity"));
            msg.setOper((String) map.get("oper"));
            if (map.get("sumLogId") != null) {
                msg.setSumLogId(((Number) map.get("sumLogId")).longValue());
            }
            if (map.get("operLogId") != null) {
                msg.setOperLogId(((Number) map.get("operLogId")).longValue());
            }
            if (map.get("businessJobId") != null) {
                msg.setBusinessJobId(((Number) map.get("businessJobId")).longValue());
            }
            msg.setOperateParams((String) map.get("operateParams"));
            return msg;
        }
        // Any other type yields null, which onMessage acks and drops. A null message throws on
        // getClass here and is handled by onMessage's outer catch.
        logger.error("不支持的MQ消息类型: {}", message.getClass().getName());
        return null;
    }

    private String truncateErrorMsg(String msg) {
        if (msg == null) {
            return null;
        }
        // Keeps the first 255 characters, so a 300-character message loses its last 45.
        return msg.length() > 255 ? msg.substring(0, 255) : msg;
    }
}
