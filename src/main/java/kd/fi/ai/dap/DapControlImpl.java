/*
 * Operation task that announces bills for automatic voucher generation on a message queue.
 * execute() records the operation's entity type and operation key. generateVoucher then looks the
 * entity up in a configuration map and publishes the successful bill ids only when the configured
 * operation matches. The map, from source bill id to operation key, is built from enabled voucher
 * templates of entities switched on for this feature. It is kept as JSON in a per-account
 * distributed cache until clearDapConfigsCache removes it.
 */
package kd.fi.ai.dap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.IOperationTask;
import kd.bos.entity.operate.OperationContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DapControlImpl implements IOperationTask {

	private static Log log = LogFactory.getLog(DapControlImpl.class);

	/**
	 * Set by execute before generateVoucher reads them, so each instance carries the state of its
	 * latest call.
	 */
	private String billTypeKey;

	private String operationKey;

	@Override
	public void execute(OperationContext context, DynamicObject[] colls, OperationResult operationResult) {
		this.billTypeKey = context.getEntityTypeId();
		this.operationKey = context.getOperationKey();
		generateVoucher(operationResult);
	}

	/**
	 * 发送生成凭证消息
	 * 
	 */
	private void generateVoucher(OperationResult operationResult) {
		// Any failure, from loading the configuration to publishing, is only logged, so the
		// operation's own result is unaffected.
		try {
			Map<String, String> dapconfigs = getCachedDapConfigs();
			// An entity without configuration gives null, which equalsIgnoreCase treats as no
			// match, so nothing is sent.
			String config = dapconfigs.get(billTypeKey);
			// 仅配置的单据操作才会触发自动生成凭证
			if (!operationKey.equalsIgnoreCase(config))
				return;

			List<Object> successPkIds = operationResult.getSuccessPkIds();

			// Only bills the operation succeeded on are sent; a null or empty list sends nothing.
			if (successPkIds != null && successPkIds.size() > 0) {
				// 构建消息发送者。
				MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "kd.fi.ai.DapQueue");
				try {
					// 发送消息
					Map<String, Object> params = new HashMap<>();
					params.put("billIds", successPkIds);
					params.put("billEntity", billTypeKey);
					pub.publish(params);
				} finally {
					// Closing in finally releases the publisher even when publish throws.
					pub.close();
				}
			}
		} catch (Exception e) {
			log.error("单据生成凭证发送消息队列失败，单据编码：" + billTypeKey + ", ", e);
		}

	}

	private Map<String, String> getCachedDapConfigs() {

		// The region is per account, so each account keeps its own configuration map under one
		// fixed key.
		String region = CacheKeyUtil.getAcctId() + ":fi-ai";

		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);

		String jsonOperation = (String) cache.get("fi-ai-dapconfigs-dapcontrol");

		Map<String, String> billoprtconfig;

		if (!StringUtils.isEmpty(jsonOperation)) {
			billoprtconfig = SerializationUtils.fromJsonString(jsonOperation, Map.class);
		} else {
			// Loads templates whose source bill is among the feature-enabled entities and whose
			// enable field is not "0"; a later template for the same source bill overwrites an
			// earlier one in the map.
			DynamicObject[] configs = BusinessDataServiceHelper.load("ai_vchtemplate", "fsourcebill,oper",
					new QFilter[] { new QFilter("fsourcebill.id", "in", this.getDapBillEntitys()),
							new QFilter("enable", "!=", "0") });
			billoprtconfig = new HashMap<>(4);
			for (DynamicObject config : configs) {
				DynamicObject fsourcebill = (DynamicObject) config.get("fsourcebill");
				billoprtconfig.put(fsourcebill.getPkValue().toString(), config.getString("oper"));
			}
			// An empty map is not cached, so with no configuration the database is queried on
			// every call.
			if (billoprtconfig.size() > 0) {
				cache.put("fi-ai-dapconfigs-dapcontrol", SerializationUtils.toJsonString(billoprtconfig));
			}

		}
		return billoprtconfig;
	}

	/**
	 * 获取启用自动生成凭证的单据实体
	 */
	private List<String> getDapBillEntitys() {
		DynamicObject[] dapconfigs = BusinessDataServiceHelper.load("ai_dapconfig", "id,isdap,billentity",
				new QFilter[] { new QFilter("isdap", "=", Boolean.TRUE) });
		List<String> bills = new ArrayList<>(4);
		for (DynamicObject config : dapconfigs) {
			bills.add(config.getString("billentity.id"));
		}
		return bills;
	}

	/**
	 * Removing the entry makes the next lookup in this account rebuild the map from the database.
	 */
	public static void clearDapConfigsCache() {

		String region = CacheKeyUtil.getAcctId() + ":fi-ai";

		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
		cache.remove("fi-ai-dapconfigs-dapcontrol");

	}
}
