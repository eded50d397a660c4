/*
 * Holds the inputs and outputs of a price calculation as protected fields that subclasses fill in.
 * Callers set up a subclass, call calculate and then read the getters.
 */
package kd.bos.ext.fi.util.price;

import java.math.BigDecimal;

/**
 * 单价计算器：子类由已知的数量、金额、税率、折扣反算单价、税额和价税合计，结果从取值方法读出。
 * The adjust amount and the discount amount are zero unless a constructor sets them.
 */
public abstract class AbstractPriceCalculator {

	protected static final BigDecimal ONE = BigDecimal.ONE;
	protected static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

	/**
	 * Inputs are set by subclass constructors and read by calculate.
	 */
	protected boolean isTax;
	protected BigDecimal quantity;
	protected BigDecimal amount;
	protected BigDecimal taxrate;
	protected String discountmode;
	protected BigDecimal discountrate;
	protected int currencyPrecision;
	protected BigDecimal adjustamt = BigDecimal.ZERO;
	protected BigDecimal discountamount = BigDecimal.ZERO;

	/**
	 * Outputs stay null until calculate sets them.
	 */
	protected BigDecimal unitprice;
	protected BigDecimal taxunitprice;
	protected BigDecimal tax;
	protected BigDecimal pricetaxtotal;
	protected BigDecimal actunitprice;
	protected BigDecimal acttaxunitprice;

	/**
	 * Must fill the output fields, because the getters only return what was stored.
	 */
	public abstract void calculate();

	public BigDecimal getUnitprice() {
		return unitprice;
	}

	public BigDecimal getTaxunitprice() {
		return taxunitprice;
	}

	public BigDecimal getDiscountamount() {
		return discountamount;
	}

	public BigDecimal getTax() {
		return tax;
	}

	public BigDecimal getPricetaxtotal() {
		return pricetaxtotal;
	}

	public BigDecimal getActunitprice() {
		return actunitprice;
	}

	public BigDecimal getActtaxunitprice() {
		return acttaxunitprice;
	}
}
