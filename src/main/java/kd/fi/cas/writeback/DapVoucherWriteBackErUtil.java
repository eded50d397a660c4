/*
 * Static helpers for the voucher handling of cash bills. writeBack asks the business-flow tracker
 * for upstream source bills and, only when some exist, forwards the operation, entity number and
 * bill-to-voucher map to the remote ICasBillDapWriteBackService of app er in cloud fi. validate is
 * shared by the writeback subclasses. For deletions, it compares each voucher's booked date with
 * the start of the organization's current period in its cashier initialization record and returns
 * a message for each bill that must not lose its voucher.
 */
package kd.fi.cas.writeback;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.botp.helper.CasHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class DapVoucherWriteBackErUtil {
	private static Log logger = LogFactory.getLog(DapVoucherWriteBackErUtil.class);

	/**
	 * 凭证信息反写
	 */
	public static void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
		// An empty result means none of the bills has an upstream bill, and then nothing is
		// dispatched.
		Map<String, HashSet<Long>> sourceBillIds = BFTrackerServiceHelper.findSourceBills(billEntityNumber, billToVch.keySet().toArray(new Long[0]));
		logger.info("查询出纳单的上游单. billEntityNumber：{}, billIds：{}, result：{}", billEntityNumber, billToVch.keySet(), sourceBillIds);
		if (sourceBillIds.isEmpty()) {
			return;
		}

		// The three inputs travel as one map, which is passed as the single argument of execute.
		Map<Object, Object> params = new HashMap<>();
		params.put("operation", operation);
		params.put("billEntityNumber", billEntityNumber);
		params.put("billToVch", billToVch);
		DispatchServiceHelper.invokeBizService("fi",
				"er",
				"ICasBillDapWriteBackService",
				"execute",
				new Object[] { params });
	}

	/**
	 * Returns null for any operation other than Delete and when none of the bills are found.
	 * Otherwise returns bill id to message, empty when every deletion is allowed.
	 */
	public static Map<Long, String> validate(VoucherOperation operation, String billEntityNumber,
			Map<Long, Voucher> billToVch) {
		logger.info("DapVoucherWriteBackErUtil.validate... operation value :{}, billEntityNumber:{}, billToVch: {}", operation.getValue(),
				billEntityNumber, billToVch);
		// 判断删除反写时，出纳单当前期间是否小于凭证过账日期，如果当前期间大于凭证过账日期，代表已结账，提示已结账，不允许删除凭证
		if (VoucherOperation.Delete == operation) {
			// Only id, org id and org name are read, since nothing else is needed for the period
			// check.
			DynamicObjectCollection bizBills = QueryServiceHelper.query(billEntityNumber,
					"id,org.id,org.name", new QFilter[] { new QFilter("id", "in", billToVch.keySet()) });
			if (CasHelper.isEmpty(bizBills)) {
				return null;
			}
			// Voucher ids are gathered into a set, so two bills that share a voucher cause it to
			// be queried once.
			Set<Long> voucherIds = billToVch.values().stream().map(Voucher::getId).collect(Collectors.toSet());
			DynamicObjectCollection vchs = QueryServiceHelper.query("gl_voucher",
					"id,bookeddate,period.name", new QFilter[] { new QFilter("id", "in", voucherIds) });
			// 结果数据，单据ID和错误提示信息
			Map<Long, String> result = new HashMap<>(10);
			logger.info("DapVoucherWriteBackErUtil.validate... bizBills.size:{}, vchs.size:{}", bizBills.size(), vchs.size());
			// Organizations are deduplicated, so each cashier initialization record is loaded
			// once, whatever the number of bills per organization.
			Set<Long> orgIds = bizBills.stream().map(v -> v.getLong("org.id")).collect(Collectors.toSet());
			Map<Object, DynamicObject> cashmgtinitMap = BusinessDataServiceHelper.loadFromCache(
					"cas_cashmgtinit",
					new QFilter[]{
							new QFilter("org", "in", orgIds)
					});
			// At most one initialization record per organization may come back here, because
			// Collectors.toMap throws IllegalStateException on a duplicate key.
			Map<Long, DynamicObject> orgToInitMap = cashmgtinitMap.values().stream().collect(Collectors.toMap(v -> v.getLong("org.id"), obj -> obj));
			for (DynamicObject bizBill : bizBills) {
				Long org = bizBill.getLong("org.id");
				DynamicObject cashInit = orgToInitMap.get(org);
				// A bill with no initialization record, no current period or no matching voucher
				// is skipped, which leaves its deletion allowed.
				if (cashInit == null) {
					logger.info("DapVoucherWriteBackErUtil.validate 查询到的出纳初始化数据为空，org:{}", org);
					continue;
				}
				DynamicObject currentPeriod = cashInit.getDynamicObject("currentperiod");
				if (currentPeriod == null) {
					logger.info("DapVoucherWriteBackErUtil.validate 出纳初始化的当前期间为空，org:{}", org);
					continue;
				}
				Date startDate = currentPeriod.getDate("begindate");
				Voucher voucher = billToVch.get(bizBill.getLong("id"));
				// The fetched vouchers are scanned linearly for each bill, matching on the voucher
				// id taken from billToVch.
				DynamicObject vch = vchs.stream().filter(v -> v.getLong("id") == voucher.getId()).findFirst().orElse(null);
				if (null == vch) {
					logger.info("DapVoucherWriteBackErUtil.validate 查询到的凭证数据为空，voucherid:{}", voucher.getId());
					continue;
				}
				Date bookedDate = vch.getDate("bookeddate");
				logger.info("DapVoucherWriteBackErUtil.validate startDate:{}，bookedDate:{}", startDate, bookedDate);
				// A voucher booked the day before the period begins gives compareTo < 0, and
				// deletion is blocked. A voucher booked on the start date itself gives 0 and is
				// allowed. A missing date on either side also allows deletion.
				if (null != startDate && null != bookedDate && bookedDate.compareTo(startDate) < 0) {
					String orgName = bizBill.getString("org.name");
					String periodName = vch.getString("period.name");
					// The message carries the organization name and the voucher's own period name,
					// not the cashier period name.
					result.put(bizBill.getLong("id"), String.format(ResManager.loadKDString("组织：%1$s，出纳应用%2$s已经结账， 不允许直接删除凭证。", "DapVoucherWriteBackErUtil_0", "bos-ext-fi"),
							orgName, periodName));
				}
			}
			// An empty map here means every deletion passed the check.
			return result;
		}
		// Create, Submit and any other non-Delete operation are never checked.
		return null;
	}
}
