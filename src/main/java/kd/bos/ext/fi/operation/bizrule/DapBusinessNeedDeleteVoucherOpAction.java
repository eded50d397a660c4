/*
 * Adds two validators to a bill operation and, once the transaction ends, records the bills for
 * business-voucher deletion. onAddValidators adds UnAuditValidator only when no
 * HasVoucherValidator is registered yet, and it always adds BizVoucherDeleteValidator. That
 * validator deletes the business vouchers of the bills that have no general-ledger voucher yet,
 * and it attaches each deletion failure to the source bill. endOperationTransaction maps the
 * current operation key back to the configured voucher-building operations and writes a
 * delete-write record through DapBuildVoucherCommonUtil for each of them.
 */
package kd.bos.ext.fi.operation.bizrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.validate.HasVoucherValidator;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

public class DapBusinessNeedDeleteVoucherOpAction extends AbstractOpBizRuleAction {
	/**
	 * The clause ends at "where" because appendIn adds the fsourcebillid condition right after it.
	 */
	private static final String QUERY_SQL = "select fid,fsourcebillid,fglvoucherid from t_ai_bizvoucher where";

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		List<AbstractValidator> validators = e.getValidators();

		// Skipping UnAuditValidator when a HasVoucherValidator is already present keeps the same
		// voucher check from running twice.
		if (!hasVoucherValidator(validators)) {
			e.addValidator(new UnAuditValidator());
		}

		e.addValidator(new BizVoucherDeleteValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		if (0 < e.getDataEntities().length) {
			String oper = e.getOperationKey();

			Map<Long, Long> billAndMainOrgId = new HashMap<>(16);
			if (!StringUtils.isBlank(EntityMetadataCache.getDataEntityType(billEntityType.getName()).getMainOrg())) {
				String mainOrg = EntityMetadataCache.getDataEntityType(billEntityType.getName()).getMainOrg() + "_id";
				billAndMainOrgId =
					Arrays.asList(e.getDataEntities()).stream().collect(Collectors.toMap(k -> Long.parseLong(k.getString("id")),v -> v.getLong(mainOrg)));
			}

			// The keys of this map are the operations passed to executeWriteBillDBOperation, and
			// its values are matched against the current operation key.
			Map<String, String> result = DapBuildVoucherCommonUtil.getBuildVoucherOptFromBill(billEntityType.getName());
			List<Long> allbillids = Arrays.asList(e.getDataEntities()).stream().map(v -> Long.parseLong(v.getString("id")))
				.collect(Collectors.toList());
			// The three branches are: a non-delete operation with configuration maps to one
			// configured key; empty configuration defaults to "audit", even for delete; delete
			// with configuration writes once for every configured key.
			if (!(oper.equals("delete") || result.isEmpty())) {
				// 不以删除操作触发
				Map<String, String> collect = result.entrySet().stream().filter(f -> f.getValue() != null)
					.collect(Collectors.toMap(v -> v.getValue(), v -> v.getKey()));
				// The inverted map turns value into key, so a configuration {"audit" -> "unaudit"}
				// maps an "unaudit" operation to "audit". An operation key not found among the
				// values falls back to "audit". The inversion throws IllegalStateException if two
				// keys share one value.
				oper = collect.get(oper) != null ? collect.get(oper) : "audit";
				DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billEntityType.getName(), oper, allbillids,
					billAndMainOrgId, DapBuildVoucherCommonUtil.executeType.DELETEWRITE);

			} else if (result.isEmpty()) {
				// 结果为空时，默认按审核操作处理
				DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billEntityType.getName(), "audit", allbillids,
					billAndMainOrgId, DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
			} else {
				// 删除操作触发所有配置的操作
				for (String op : result.keySet()) {
					// One delete-write per configured operation key, each over the full bill list.
					DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billEntityType.getName(), op, allbillids,
						billAndMainOrgId, DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
				}
			}

		}
	}

	/**
	 * 反审核校验器：增加对凭证数据判断，已生成凭证则不能进行反审核操作
	 */
	public static class UnAuditValidator extends AbstractValidator {
		@Override
		public void validate() {

			// Every other operation type passes this validator with no check.
			if (!"unaudit".equals(getOperateType())) {
				// 非反审核操作
				return;
			}
			ExtendedDataEntity[] dataEntities = this.getDataEntities();

			Set<Long> billIds = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toSet());
			if (!billIds.isEmpty()) {
				// Only ids returned by queryHasVoucherBillId get the error, so bills without
				// vouchers in the same batch still pass.
				Set<Long> hasVchBillIds = new HashSet<>(DapBuildVoucherCommonUtil.queryHasVoucherBillId(getEntityKey(), billIds));
				if (!hasVchBillIds.isEmpty()) {
					for (ExtendedDataEntity dataEntity : dataEntities) {
						if (hasVchBillIds.contains(dataEntity.getDataEntity().getLong("id"))) {
							addErrorMessage(dataEntity, ResManager.loadKDString("已生成凭证的单据不能反审核。",
								"DapBusinessNeedDeleteVoucherOpAction_0", "bos-ext-fi", new Object[0]));
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * @Description: 查找业务凭证，将查询到的业务凭证删除，如果删除失败需将删除失败原因返回到前端
	 */
	public static class BizVoucherDeleteValidator extends AbstractValidator {
		@Override
		public void validate() {

			// When the system parameter is off, no query or deletion happens.
			boolean enableBizVoucherSystemParam = DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam();
			if (enableBizVoucherSystemParam) {
				ExtendedDataEntity[] entities = this.getDataEntities();

				int length = entities.length;
				List<Object> allBillIds = new ArrayList<>(length);
				for (ExtendedDataEntity entity : entities) {
					// The raw id object is kept because appendIn takes a list of objects.
					allBillIds.add(entity.getDataEntity().get("id"));
				}
				List<Long> bizVoucherIds = new ArrayList<>(allBillIds.size());
				// 业务凭证id<->单据id
				Map<Long, Long> map = new HashMap<>(allBillIds.size());
				SqlBuilder sqlBuilder = new SqlBuilder();
				sqlBuilder.append(QUERY_SQL).appendIn("fsourcebillid", allBillIds);
				// Try-with-resources closes the DataSet even if reading a row throws.
				try (DataSet queryDataSet = DB.queryDataSet(DapBusinessNeedDeleteVoucherOpAction.class.getName(), DBRoute.of("ai"), sqlBuilder)) {
					Iterator<Row> iterator = queryDataSet.iterator();
					while (iterator.hasNext()) {
						Row row = iterator.next();
						// Only rows whose fglvoucherid equals 0 are collected. Business vouchers
						// that already have a general-ledger voucher are left in place.
						Long glVoucherId = row.getLong("fglvoucherid");
						// 还未生成总账凭证
						if (glVoucherId.compareTo(0L) == 0) {
							bizVoucherIds.add(row.getLong("fid"));
							map.put(row.getLong("fid"), row.getLong("fsourcebillid"));
						}
					}
				}
				// 如果需要删除的凭证id不为空则执行删除操作
				if (!bizVoucherIds.isEmpty()) {
					// The deletion runs during validation, so it happens before the bill operation
					// itself executes.
					OperationResult result = OperationServiceHelper.executeOperate("delete", "ai_bizvoucher",
						bizVoucherIds.toArray(), OperateOption.create());

					// 将删除失败的原因绑定到业务单据上
					if (!result.isSuccess()) {
						List<IOperateInfo> allInfo = result.getAllErrorOrValidateInfo();
						for (IOperateInfo info : allInfo) {
							// The pk of the failed voucher is mapped back through map to its
							// source bill, and the message is added to every entity with that bill
							// id.
							Long bizId = (Long)info.getPkValue();
							Long billId = map.get(bizId);
							for (ExtendedDataEntity entity : entities) {
								Long sourceId = entity.getDataEntity().getLong("id");
								if (billId.compareTo(sourceId) == 0) {
									addErrorMessage(entity, info.getMessage());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true at the first HasVoucherValidator instance, and false for a null or empty list.
	 */
	private static boolean hasVoucherValidator(List<AbstractValidator> validators) {
		if (CollectionUtils.isNotEmpty(validators)) {
			for (AbstractValidator validator : validators) {
				if (validator instanceof HasVoucherValidator) {
					return true;
				}
			}
		}
		return false;
	}
}
