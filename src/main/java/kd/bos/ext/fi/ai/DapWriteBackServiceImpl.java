/*
 * Creates an instance of a class named by the caller and hands it bill ids mapped to vouchers
 * parsed from JSON strings. writeBack passes the parsed VoucherOperation, the bill entity number
 * and the voucher map to an IDapWriteBackBatch. validate does the same for an IDapValidator and
 * returns its result map. When the class does not implement IDapValidator, validate logs the
 * class, calls DapVoucherUtil.updatePluginImpValidate and returns null. Both methods need the
 * named class to have an accessible no-argument constructor, and the reflection exceptions reach
 * the caller.
 */
package kd.bos.ext.fi.ai;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DapWriteBackServiceImpl {
	private static final Log log = LogFactory.getLog(DapWriteBackServiceImpl.class);

	// 执行 实现IDapWriteBackBatch 接口的具体类
	public void writeBack(String className, String voucherOperationValue, String billEntityNumber, Map<Long, String> billToVchParam)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		log.info("DapWriteBackServiceImpl#writeBack#className:" + className + "--voucherOperationValue:"
				+ voucherOperationValue + "--billEntityNumber:" + billEntityNumber + "--billIds:" + billToVchParam.keySet());

		// The cast throws ClassCastException if the class does not implement IDapWriteBackBatch,
		// so nothing is written back in that case.
		IDapWriteBackBatch back = (IDapWriteBackBatch) Class.forName(className).newInstance();
		Map<Long, Voucher> billToVch = new HashMap<>();
		// Each JSON value becomes a Voucher under the same bill id; a malformed string fails here,
		// before the implementation is called.
		billToVchParam.forEach((k, v) -> {
			billToVch.put(k, SerializationUtils.fromJsonString(v, Voucher.class));
		});
		back.writeBack(VoucherOperation.getEnum(voucherOperationValue), billEntityNumber, billToVch);
		log.info("执行kd.bos.ext.fi.ai.DapWriteBackServiceImpl.writeBack结束");
	}
	
	// 执行校验风险的具体类
	public Map<Long, String> validate(String className, String voucherOperationValue, String billEntityNumber, Map<Long, String> billToVchParam)throws InstantiationException, IllegalAccessException, ClassNotFoundException{
		log.info("DapWriteBackServiceImpl#validate#className:" + className + "--voucherOperationValue:"
				+ voucherOperationValue + "--billEntityNumber:" + billEntityNumber + "--billIds:" + billToVchParam.keySet());
		// This instance is used only to test the interface, and callers must handle the null
		// result of the else branch.
		Object clazz = Class.forName(className).newInstance();
		if (clazz instanceof IDapValidator ) {
			IDapValidator back = (IDapValidator) Class.forName(className).newInstance();
			Map<Long, Voucher> billToVch = new HashMap<>();
			billToVchParam.forEach((k, v) -> {
				billToVch.put(k, SerializationUtils.fromJsonString(v, Voucher.class));
			});
			log.info("执行kd.bos.ext.fi.ai.DapWriteBackServiceImpl.validate结束");
			return back.validate(VoucherOperation.getEnum(voucherOperationValue), billEntityNumber, billToVch);
		}else {
			log.info("执行kd.bos.ext.fi.ai.DapWriteBackServiceImpl.validate失败，className：{} 没有实现IDapValidator 接口",className);
			DapVoucherUtil.updatePluginImpValidate(className);
			return null;
		}
		
	}
}
