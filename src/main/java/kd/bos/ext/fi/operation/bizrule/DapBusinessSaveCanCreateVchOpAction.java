/*
 * After an operation's transaction, picks the bills whose status has reached the audited value and
 * records them for voucher creation under the "audit" operation. findAuditStatusKey reads the bill
 * type's audit operation metadata to get the status field and the audited value, defaulting to
 * "billstatus" and "C". endOperationTransaction compares the first character of each bill's status
 * with that value. It then passes the bills that qualify, plus their main-org ids when the bill
 * type has a main org, to DapBuildVoucherCommonUtil as an insert-write.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 
* @Description: 保存生成业务凭证BPA
 */
public class DapBusinessSaveCanCreateVchOpAction extends AbstractOpBizRuleAction {

	private static final Log log = LogFactory.getLog(DapBusinessSaveCanCreateVchOpAction.class);

    public DapBusinessSaveCanCreateVchOpAction() {
        super();
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        int length = e.getDataEntities().length;
        String billType = billEntityType.getName();
	    log.info("--DAP--DapBusinessSaveCanCreateVchOpAction, billType:{}, billSize:{}.", billType, length);
        if (length > 0) {
            String oper = e.getOperationKey();

            Tuple<String, Character> auditStatusKey = findAuditStatusKey(billType);
            String statusKey = auditStatusKey.item1;
            Character auditStatus = auditStatusKey.item2;

            // If the status field is missing from the bill type, nothing is written and only the
            // final log runs.
            IDataEntityProperty property = billEntityType.findProperty(statusKey);
            String mainOrg = billEntityType.getMainOrg();
            // 单据id
            if (property != null) {
                List<Long> billIds = new ArrayList<>(length);
                Map<Long, Long> billAndMainOrgId = new HashMap<>(length);
                boolean hasMainOrg = StringUtils.isNotBlank(mainOrg);
                String mainOrgIdKey = hasMainOrg ? mainOrg + "_id" : "";
                for (DynamicObject dataEntity : e.getDataEntities()) {
                    String billStatus = dataEntity.getString(statusKey);
                    // The comparison is by character code. With the default 'C', statuses "C" and
                    // "D" qualify while "A" and "B" do not. Blank statuses are skipped.
                    if (StringUtils.isNotBlank(billStatus) && billStatus.charAt(0) >= auditStatus) {
                        billIds.add(dataEntity.getLong("id"));
                        if (hasMainOrg) {
                            // The map gets only the bills that qualify, and only when a main org
                            // exists; otherwise it stays empty.
                            billAndMainOrgId.put(dataEntity.getLong("id"), dataEntity.getLong(mainOrgIdKey));
                        }
                    }
                }
	            log.info("--DAP--DapBusinessSaveCanCreateVchOpAction, billIds:{}, mainOrg:{}.", billIds, billAndMainOrgId.values());
                if (!billIds.isEmpty()) {
                    // The write always uses "audit", whatever the real operation key is, so saved
                    // bills are recorded like audited ones.
                    DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billType, "audit", billIds,
                            billAndMainOrgId, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
                }
            }

	        // This runs even when no bill qualified or the status field was missing.
	        log.info("--DAP--DapBusinessSaveCanCreateVchOpAction, oper:{}, statusKey:{}, auditStatus:{}, hasStatusKey:{}, mainOrg:{}.",
			        oper, statusKey, auditStatus, (property != null), mainOrg);
        }
    }

    /**
     * @param billType 单据标识
     * @return  Tuple<String, Character> 状态字段key+状态
     */
	private Tuple<String, Character> findAuditStatusKey(String billType) {
		String statusKey = "billstatus";
		String auditStatus = "C";
		// The first audit operation whose parameter is a Map decides the result. The loop breaks
		// there even if statusProp or value is blank, and in that case the defaults stay. Audit
		// operations with a non-Map parameter are passed over.
		List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(billType);
		for (Map<String, Object> map : dataEntityOperate) {
			if (!"audit".equals(map.get("type"))) {
				continue;
			}
			if (map.get("parameter") instanceof Map) {
				Map<String, String> m = (Map)map.get("parameter");
				String statusProp = m.get("statusProp");
				String value = m.get("value");
				if (StringUtils.isNotBlank(statusProp) && StringUtils.isNotBlank(value)) {
					statusKey = statusProp;
					auditStatus = value;
				}
				break;
			}
		}
		// Only the first character of the value is used, so a value like "CD" behaves as 'C'.
		return new Tuple<>(statusKey, auditStatus.charAt(0));
	}

}
