/*
 * Derives unit prices backward from a known total amount and quantity, filling the price fields
 * inherited from AbstractPriceCalculator. The constructors normalize the inputs: quantity and
 * rates to 10 decimal places, amount to the currency precision, and the tax rate divided by
 * ONE_HUNDRED. They optionally store an adjustment amount and, for TOTAL mode, a given discount
 * amount. calculate() then branches on discountmode to get the pretax and taxed unit prices and
 * the discount amount, and finally derives tax, price-tax total and the actual unit prices.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 已知总金额、总数量，反算单价
 *
 */
@SdkDeprecated
public class PriceTotalCalculator extends AbstractPriceCalculator {

	public PriceTotalCalculator(BigDecimal quantity, BigDecimal amount, BigDecimal taxrate, String discountmode, BigDecimal discountrate,
			int currencyPrecision) {
		this.isTax = false;
		// Ten places keep the later divisions by quantity precise; only amount is rounded to the
		// currency precision because it is a money total.
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.amount = amount.setScale(currencyPrecision, RoundingMode.HALF_UP);
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
	}

	/**
	 * 含调整金额
	 */
	public PriceTotalCalculator(BigDecimal quantity, BigDecimal amount, BigDecimal taxrate, String discountmode, BigDecimal discountrate,
			int currencyPrecision, BigDecimal adjustamt) {
		this.isTax = false;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.amount = amount.setScale(currencyPrecision, RoundingMode.HALF_UP);
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
		this.adjustamt = adjustamt;
	}

	/**
	 * 含调整金额，整单折扣时使用传入的折扣额
	 */
	public PriceTotalCalculator(BigDecimal quantity, BigDecimal amount, BigDecimal taxrate, String discountmode, BigDecimal discountrate,
			int currencyPrecision, BigDecimal adjustamt, BigDecimal discountamt) {
		this.isTax = false;
		this.quantity = quantity.setScale(10, RoundingMode.HALF_UP);
		this.amount = amount.setScale(currencyPrecision, RoundingMode.HALF_UP);
		taxrate = taxrate.divide(ONE_HUNDRED);
		this.taxrate = taxrate.setScale(10, RoundingMode.HALF_UP);
		this.discountmode = discountmode;
		this.discountrate = discountrate.setScale(10, RoundingMode.HALF_UP);
		this.currencyPrecision = currencyPrecision;
		this.adjustamt = adjustamt;
		// The passed discount is kept only for TOTAL mode, where calculate() spreads
		// discountamount over the quantity instead of deriving it from a per-unit rate.
		if ("TOTAL".equals(discountmode))
			discountamount = discountamt;
	}

	@Override
	public void calculate() {

		// A zero quantity would make every division by it fail, so the method returns and leaves
		// all results untouched.
		if (BigDecimal.ZERO.compareTo(quantity) == 0) {
			return;
		}

		if ("PERCENT".equals(discountmode)) {

			BigDecimal discountRate = discountrate.divide(ONE_HUNDRED);
			// A rate equal to ONE after division makes the divisor (ONE minus the rate) zero, so
			// the price cannot be inverted and the user is asked to change it.
			if (ONE.compareTo(discountRate) == 0) {
				throw new KDBizException(ResManager.loadKDString(
						"折扣方式为折扣（%）时，单位折扣（率）为100，无法反算单价，请修改。", "PriceTotalCalculator_0", "fi-arapcommon"));
			}
			// 已知总数量 总金额，求未税单价
			// 折扣额=含税单价*数量*折扣率
			unitprice = amount.divide(quantity, 10, RoundingMode.HALF_UP).divide(ONE.subtract(discountRate),
					10, RoundingMode.HALF_UP);
			// Example: amount 90, quantity 10, rate 10 and tax 13 become 0.1 and 0.13; the unit
			// price above is 9 / 0.9 = 10, taxunitprice is 11.3 and the discount is 11.3 * 10 *
			// 0.1 = 11.30.
			taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10, RoundingMode.HALF_UP);
			discountamount = taxunitprice.multiply(quantity).multiply(discountRate).setScale(currencyPrecision,
					RoundingMode.HALF_UP);
		}
		// 已知总数量 总金额，求未税单价
		// 单位折扣额：金额\数量+单位折扣额
		else if ("PERUNIT".equals(discountmode)) {
			// The per-unit discount is added back to the net average price, so amount 90, quantity
			// 10 and discount 1 give 10; the discount total is then grossed up by tax, 1 * 10 *
			// 1.13 = 11.30.
			unitprice = amount.divide(quantity, 10, RoundingMode.HALF_UP).add(discountrate);
			taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10, RoundingMode.HALF_UP);
			discountamount = discountrate.multiply(quantity).multiply(ONE.add(taxrate)).setScale(currencyPrecision,
					RoundingMode.HALF_UP);
		} else {
			// 整单折扣额：单价=（金额+折扣额\（1+税率））\数量
			unitprice = amount.add(discountamount.divide(ONE.add(taxrate), 10, RoundingMode.HALF_UP))
					.divide(quantity, 10, RoundingMode.HALF_UP);
			// Any mode other than PERCENT and PERUNIT lands in this branch, TOTAL included: the
			// taxed discount is netted by (1 + tax rate) and spread over the quantity, e.g. (90 +
			// 11.3 / 1.13) / 10 = 10.
			taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10, RoundingMode.HALF_UP);
		}

		// 税额
		tax = amount.multiply(taxrate).setScale(currencyPrecision, RoundingMode.HALF_UP);
		// The price-tax total carries the adjustment amount, while tax is computed on amount
		// alone.
		pricetaxtotal = amount.add(tax).add(adjustamt);
		// With no discount the list prices and actual prices coincide; otherwise the actual prices
		// are plain averages of the discounted totals, and the taxed one has the adjustment
		// removed again.
		if (BigDecimal.ZERO.compareTo(discountamount) == 0) {
			// 折扣额为零时，未税单价和含税单价为当前单价
			actunitprice = unitprice;
			acttaxunitprice = taxunitprice;
		} else {
			// 实际单价 = 简单除法得出
			actunitprice = amount.divide(quantity, 10, RoundingMode.HALF_UP);
			// 实际含税单价不含调整金额
			acttaxunitprice = pricetaxtotal.subtract(adjustamt).divide(quantity, 10, RoundingMode.HALF_UP);
		}
	}

}
