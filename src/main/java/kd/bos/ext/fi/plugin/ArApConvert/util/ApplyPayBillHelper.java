/*
 * Fills the base-currency amounts of a payment application bill from the ap_init record of its
 * settlement org. repairPayApplyBaseAmt reads the standard currency and exchange rate table from
 * ap_init. It then gets from BaseDataServiceHelper the quote direction and the rate from
 * settlement currency to base currency for the bill's rate date. Each entry's applied and approved
 * amounts are converted through calculateBaseAmount. The entry results, their totals and the rate
 * fields are set back on the bill object, and the code shown does not save it.
 */
package kd.bos.ext.fi.plugin.ArApConvert.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 类描述：applypaybill 工具类
 */
public class ApplyPayBillHelper {
	private static Log logger = LogFactory.getLog(ApplyPayBillHelper.class);


	/**
	 * 修复本位币字段
	 * @param dataEntity 付款申请单
	 * @param isForceCalc 已有本位币时是否仍强制重算
	 */
	public static void repairPayApplyBaseAmt(DynamicObject dataEntity,Boolean isForceCalc) {
		MainEntityType dataEntityType = (MainEntityType) dataEntity.getDataEntityType();
		// Entity types with no basecurrency property are left untouched.
		if(dataEntityType.getProperty("basecurrency")==null){
			return;
		}
		DynamicObject currency = dataEntity.getDynamicObject("settlecurrency");
		DynamicObject settleOrg = dataEntity.getDynamicObject("settleorg");
		// settleorg is read without a null check, so the bill must carry a settlement org before
		// this is called.
		QFilter qFilter=new QFilter("org","=",settleOrg.getLong("id"));
		// Cached lookup of the org's ap_init record, loading only the fields listed by
		// getSelectors; with no record the bill is left unchanged.
		DynamicObject apInit = BusinessDataServiceHelper.loadSingleFromCache("ap_init",getSelectors(),new QFilter[]{qFilter});
		if(apInit==null){
			return;
		}
		DynamicObject baseCurrency = apInit.getDynamicObject("standardcurrency");
		DynamicObject exchangeTable = apInit.getDynamicObject("exratetable");
		// An existing base currency is kept unless isForceCalc is true.
		if(dataEntity.getDynamicObject("basecurrency") == null || isForceCalc){
			// If the base currency, settlement currency or rate table is missing, nothing on the
			// bill changes.
			if(baseCurrency != null && currency != null && exchangeTable!=null){
				int precision = baseCurrency.getInt("amtprecision");
				// Falls back to the current date when the bill has no rate date.
				Date exrateDate = dataEntity.getDate("exratedate")!=null? dataEntity.getDate("exratedate"): new Date();
				// This flag picks the formula in calculateBaseAmount: true divides by the rate and
				// false multiplies. It is also stored as "1" or "0" in basequotation.
				boolean baseQuotation = BaseDataServiceHelper.getRateConversionConfig(currency.getLong("id"), baseCurrency.getLong("id"), exrateDate);
				BigDecimal baseRate = BaseDataServiceHelper.getExchangeRateByQuoteType(currency.getLong("id"), baseCurrency.getLong("id"), exchangeTable.getLong("id"), exrateDate,baseQuotation);
				logger.info("repairPayApplyBaseAmt basecurrency is : {},precision is {},baseRate is {}",baseCurrency.getLong("id"),precision,baseRate);
				DynamicObjectCollection entryCollection = dataEntity.getDynamicObjectCollection("entry");
				// 处理分录
				BigDecimal totalAppBaseAmount = BigDecimal.ZERO;
				BigDecimal totalAprBaseAmount = BigDecimal.ZERO;
				for (DynamicObject entry : entryCollection) {
					// 申请本位币金额
					BigDecimal applyAmount = entry.getBigDecimal("e_applyamount");
					BigDecimal appBaseAmount = calculateBaseAmount(applyAmount, baseRate, baseQuotation, precision);
					entry.set("e_appbaseamount", appBaseAmount);

					// 核准本位币金额
					BigDecimal approvedAmount = entry.getBigDecimal("e_approvedamt");
					BigDecimal aprBaseAmount = calculateBaseAmount(approvedAmount, baseRate, baseQuotation, precision);
					entry.set("e_approvedbaseamt", aprBaseAmount);

					// 累计主数据本位币金额
					totalAppBaseAmount = totalAppBaseAmount.add(appBaseAmount);
					totalAprBaseAmount = totalAprBaseAmount.add(aprBaseAmount);
				}
				// 设置主数据本位币字段
				dataEntity.set("appbaseamount", totalAppBaseAmount);
				dataEntity.set("aprbaseamount", totalAprBaseAmount);

				// 设置汇率相关信息
				dataEntity.set("basecurrency", baseCurrency);
				dataEntity.set("basequotation", baseQuotation ? "1" : "0");
				dataEntity.set("baserate", baseRate);
			}
		}

	}
	/**
	 * 计算本位币金额
	 * @param amount 原币金额
	 * @param exchangeRate 汇率
	 * @param baseQuotation 是否间接标价法
	 * @param precision 精度
	 * @return 本位币金额
	 */
	private static BigDecimal calculateBaseAmount(BigDecimal amount, BigDecimal exchangeRate,
												  boolean baseQuotation, int precision) {
		// A null amount counts as zero. For example, 100 at rate 7.1 and precision 2 gives 710.00
		// when multiplying and 14.08 when dividing (14.0845 rounded half up).
		if (amount == null) {
			return BigDecimal.ZERO;
		}
		// A missing or zero rate returns the original amount without rescaling, which also
		// prevents division by zero.
		if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
			return amount;
		}

		//basequotation 是否间接标价法  1：间接标价法
		//直接标价法
		if (!baseQuotation) {
			//本位币=原币×汇率，按精度四舍五入
			return amount.multiply(exchangeRate).setScale(precision, BigDecimal.ROUND_HALF_UP);
		}
		else {
			//间接标价法
			//本位币=原币/汇率，按精度四舍五入
			return amount.divide(exchangeRate, precision, BigDecimal.ROUND_HALF_UP);
		}
	}

	/**
	 * Yields "id,org,standardcurrency,exratetable" as the field list for loadSingleFromCache.
	 */
	private static String getSelectors() {
		List<String> selectors = new ArrayList<>();
		selectors.add("id");
		selectors.add("org");
		selectors.add("standardcurrency"); // 本位币
		selectors.add("exratetable"); // 汇率表
		return String.join(",", selectors);
	}
}
