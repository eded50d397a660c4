/*
 * When an operation's transaction ends, collects the id of every processed bill and, if the bill
 * type has a main organization, a map from each bill id to its main organization id. It then
 * passes both, with the operation key, to DapBuildVoucherCommonUtil as an insert-write record.
 * afterExecuteOperationTransaction only delegates to the superclass.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 
* @Description: 操作事务结束时记录可生成业务凭证的单据
 */
public class DapBusinessCanCreateVoucherOpAction extends AbstractOpBizRuleAction {

    private static Log log = LogFactory.getLog(DapBusinessCanCreateVoucherOpAction.class);

    public DapBusinessCanCreateVoucherOpAction() {
        super();
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        log.info("--DAP--记录开始实时执行生成业务凭证1:" + billEntityType.getName());
        // An empty batch makes no write call at all.
        if (e.getDataEntities().length > 0) {
            String oper = e.getOperationKey();

            Map<Long, Long> billAndMainOrgId = new HashMap<>(16);
            // The main-org property name comes from cached metadata, and its id value is read from
            // the property name plus "_id". Collectors.toMap throws IllegalStateException if two
            // entities carry the same id.
            if (!StringUtils.isBlank(EntityMetadataCache.getDataEntityType(billEntityType.getName()).getMainOrg())) {
                String mainOrg = EntityMetadataCache.getDataEntityType(billEntityType.getName()).getMainOrg() + "_id";
                billAndMainOrgId = Arrays.asList(e.getDataEntities()).stream()
                    .collect(Collectors.toMap(k -> Long.parseLong(k.getString("id")), v -> v.getLong(mainOrg)));
            }

            log.info("--DAP--记录开始实时执行生成业务凭证2:{}, oper:{}, mainOrgIds:{}", e.getDataEntities().length, oper,
                billAndMainOrgId.values());
            // 单据id
            List<Long> allbillids = Arrays.asList(e.getDataEntities()).stream()
                .map(v -> Long.parseLong(v.getString("id"))).collect(Collectors.toList());
            // Every processed bill is passed, whatever its status, under the real operation key.
            DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billEntityType.getName(), oper, allbillids,
                billAndMainOrgId, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

    }
}
