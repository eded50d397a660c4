/*
 * Keeps a bill table's voucher flag column in step with voucher creation and deletion, using
 * batched parameterized UPDATE statements keyed on fid. On Create or Submit, every bill id in the
 * map gets the enable value. On Delete, the vouchers currently linked to each bill are looked up
 * first, and a bill gets the disable value only when no linked voucher remains once the deleted
 * one is discounted. Subclasses may override the column, both values and the route, and every
 * statement runs through batchExecuteSql. Any other operation changes nothing.
 */
package kd.fi.cas.writeback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.helper.DapServiceHelper;

public abstract class AbstractDapVoucherWriteBack extends AbstractDapWriteBackImpl {

	private static final Log log = LogFactory.getLog(AbstractDapVoucherWriteBack.class);

	@Override
	public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
		// The table name comes from the entity's alias, so the UPDATE targets whatever table the
		// metadata maps billEntityNumber to.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billEntityNumber);
		Set<Long> keySet = billToVch.keySet();
		log.info("AbstractDapVoucherWriteBack#keySet:" + keySet);
		if (VoucherOperation.Create == operation || VoucherOperation.Submit == operation) {
			log.info("AbstractDapVoucherWriteBack#开始执行生成凭证反写:" + operation);
			final Object vchEnableStatus = getVchEnableStatus();
			List<Object[]> params = new ArrayList<>(billToVch.size());
			for (Long billId : keySet) {
				Object[] param = new Object[]{vchEnableStatus, billId};
				params.add(param);
				// A batch is flushed at 1000 rows, so no single batch is larger than that. For
				// example, 2500 ids run as batches of 1000 and 1000 here, and the remaining 500
				// run below.
				if (params.size() >= 1000) {
					log.info("AbstractDapVoucherWriteBack#开始执行生成凭证反写SQL，mt.getAlias()：{}，getVchStatusField()：{}", mainEntityType.getAlias(), getVchStatusField());
					batchExecuteSql(getDBRoute(), "update " + mainEntityType.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?", params);
					log.info("AbstractDapVoucherWriteBack#结束执行生成凭证反写SQL");
					params.clear();
				}
			}
			log.info("AbstractDapVoucherWriteBack#最后#开始执行生成凭证反写SQL，mt.getAlias()：{}，getVchStatusField()：{}", mainEntityType.getAlias(), getVchStatusField());
			// This guard skips an empty final batch, which happens for an empty map or an exact
			// multiple of 1000 ids.
			if (params.size() > 0) {
				batchExecuteSql(getDBRoute(), "update " + mainEntityType.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?", params);
			}
			log.info("AbstractDapVoucherWriteBack#最后#结束执行生成凭证反写SQL");

		} else if (VoucherOperation.Delete == operation) {
			log.info("AbstractDapVoucherWriteBack#开始执行删除凭证反写:" + operation);

			// The relations are fetched once for all bills before the loop, and the returned sets
			// are then changed in place.
			Map<Long, Set<Long>> billVoucherIdMap = getBillVoucherIdsMap(billEntityNumber, keySet);
			final Object vchDisableStatus = getVchDisableStatus();
			List<Object[]> params = new ArrayList<>(keySet.size());
			for (Map.Entry<Long, Voucher> entry : billToVch.entrySet()) {
				Long billId = entry.getKey();
				long voucherId = entry.getValue().getId();
				Set<Long> existsVouchers = billVoucherIdMap.get(billId);
				// A bill with no relation entry counts as having no remaining voucher, so its flag
				// is reset.
				boolean isExistsVoucher = null != existsVouchers;
				// Only reset the flag when no other voucher remains linked to the bill
				if (isExistsVoucher) {
					// For example, if the relations hold {7, 9} and voucher 7 is being deleted,
					// {9} remains and the flag stays set. If the relations hold only {7}, the set
					// becomes empty and the flag is reset.
					existsVouchers.removeIf(v -> voucherId == v);
				}
				if (!isExistsVoucher || existsVouchers.isEmpty()) {
					Object[] param = new Object[]{vchDisableStatus, billId};
					params.add(param);
				}
				// This check runs on every entry, even when the entry added no row, so a batch
				// never grows past 1000.
				if (params.size() >= 1000) {
					log.info("AbstractDapVoucherWriteBack#开始执行删除凭证反写SQL，mt.getAlias()：{}，getVchStatusField()：{}", mainEntityType.getAlias(), getVchStatusField());
					batchExecuteSql(getDBRoute(), "update " + mainEntityType.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?", params);
					params.clear();
					log.info("AbstractDapVoucherWriteBack#结束执行删除凭证反写SQL");
				}
			}
			log.info("AbstractDapVoucherWriteBack#最后#开始执行删除凭证反写SQL，mt.getAlias()：{}，getVchStatusField()：{}", mainEntityType.getAlias(), getVchStatusField());
			if (params.size() > 0) {
				batchExecuteSql(getDBRoute(), "update " + mainEntityType.getAlias() + " set " + getVchStatusField() + " = ?  where fid = ?", params);
			}
			log.info("AbstractDapVoucherWriteBack#最后#结束执行删除凭证反写SQL");
		}
	}

	/**
	 * 单据生成凭证的状态字段
	 */
	@Override
	protected String getVchStatusField() {
		return "fisvoucher";
	}

	/**
	 * 凭证生成成功的状态值
	 */
	@Override
	protected Object getVchEnableStatus() {
		return true;
	}

	/**
	 * 未生成凭证的状态值
	 */
	@Override
	protected Object getVchDisableStatus() {
		return false;
	}

	/**
	 * 反写路由数据库
	 */
	@Override
	protected DBRoute getDBRoute() {
		return DBRoute.of("cas");
	}


	/**
	 * Returns the per-row update counts from DB.executeBatch. It is public so that both branches
	 * of writeBack send every statement through one point.
	 */
	public int[] batchExecuteSql(DBRoute db, String sql, List<Object[]> params) {
		return DB.executeBatch(db, sql, params);
	}

	/**
	 * Maps each bill id to the set of voucher ids it is linked to. A bill with no relations gets
	 * no key, which is why the caller can see null.
	 */
	private Map<Long, Set<Long>> getBillVoucherIdsMap(String billEntityNumber, Set<Long> billIds) {
		Map<Long, Set<Long>> billVoucherIdsMap = new HashMap<>(16);
		BillToVchRelationDto billToVchRelationDto = DapServiceHelper.getBillToVchReDtoByBillTypeAndIds(billEntityNumber, billIds);
		Iterator<BillToVchRelationDto.BillToVoucherRelation> iterator = billToVchRelationDto.iterator();
		while (iterator.hasNext()) {
			BillToVchRelationDto.BillToVoucherRelation relation = iterator.next();
			// computeIfAbsent collects several relations for the same bill into one set, and
			// duplicate voucher ids collapse.
			Set<Long> voucherIds = billVoucherIdsMap.computeIfAbsent(relation.getBillId(), k -> new HashSet<>());
			voucherIds.add(relation.getVoucherId());
		}
		return billVoucherIdsMap;
	}

}
