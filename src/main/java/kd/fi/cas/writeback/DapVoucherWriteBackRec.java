/*
 * Inherits the fisvoucher flag writeback unchanged and passes validation to
 * DapVoucherWriteBackErUtil.validate, so only voucher deletions can be rejected: those for bills
 * whose voucher was booked before the organization's current cashier period.
 */
package kd.fi.cas.writeback;

import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DapVoucherWriteBackRec extends AbstractDapVoucherWriteBack {
	private static Log logger = LogFactory.getLog(DapVoucherWriteBackRec.class);

	@Override
	public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
		logger.info("DapVoucherWriteBackRec.validate...");
		// validate if writeback to vouchers or not.
		return DapVoucherWriteBackErUtil.validate(operation, billEntityNumber, billToVch);
	}
}
