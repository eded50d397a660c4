/*
 * Exercises PriceTotalCalculator, which back-calculates unit prices from a total and a quantity
 * under each discount mode. It is driven once through a stored host job and otherwise by
 * constructing it directly and calling calculate before reading any getter. The tests cover
 * percent, per-unit and whole-bill discounts, no discount, a zero first argument and a full
 * percent discount.
 */
package kd.bos.ext.fi.util.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Unit prices back-calculated from the total amount and quantity, in each discount mode. */
class PriceTotalCalculatorTest {

    /**
     * Building from a string keeps the exact scale. assertEquals on BigDecimal also compares
     * scale, which is why some checks use compareTo instead.
     */
    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    @Test
    void percentDiscount() {
        String out = HostJob.run(HostJobFiles.read("price-total.json"));
        // The job's results are read from the JSON output with their scales: 2 for the discount
        // amount and 10 for the prices.
        assertTrue(out.contains("\"discountamount\":11.30"), out);
        assertTrue(out.contains("\"unitprice\":10.0000000000"), out);
        assertTrue(out.contains("\"acttaxunitprice\":10.1700000000"), out);
    }

    @Test
    void perUnitAndWholeBillDiscounts() {
        PriceTotalCalculator perUnit = new PriceTotalCalculator(d("10"), d("90"), d("13"), "PERUNIT", d("1"), 2, d("0.30"));
        perUnit.calculate();
        assertEquals(0, d("10").compareTo(perUnit.getUnitprice()));
        // These two values must match with scale 2 exactly, not just compare equal.
        assertEquals(d("11.30"), perUnit.getDiscountamount());
        assertEquals(d("102.00"), perUnit.getPricetaxtotal());
        assertEquals(0, d("10.17").compareTo(perUnit.getActtaxunitprice()));
        // TOTAL mode with an extra trailing 10: the unit price stays 10 while the actual unit
        // price drops to 9.
        PriceTotalCalculator total = new PriceTotalCalculator(d("10"), d("90"), d("0"), "TOTAL", d("0"), 2, d("0"), d("10"));
        total.calculate();
        assertEquals(0, d("10").compareTo(total.getUnitprice()));
        assertEquals(0, d("9").compareTo(total.getActunitprice()));
    }

    @Test
    void noDiscountKeepsTheUnitPricesAndAZeroQuantityComputesNothing() {
        // With no discount, 10 over a quantity of 4 gives an actual unit price of 2.5.
        PriceTotalCalculator none = new PriceTotalCalculator(d("4"), d("10"), d("0"), "TOTAL", d("0"), 2);
        none.calculate();
        assertEquals(0, d("2.5").compareTo(none.getActunitprice()));
        // A zero first argument leaves the unit price unset, so the getter returns null.
        PriceTotalCalculator zero = new PriceTotalCalculator(d("0"), d("10"), d("13"), "PERCENT", d("10"), 2);
        zero.calculate();
        assertNull(zero.getUnitprice());
    }

    @Test
    void aFullPercentDiscountCannotBeBackCalculated() {
        // A 100 percent discount makes calculate throw KDBizException.
        PriceTotalCalculator full = new PriceTotalCalculator(d("10"), d("90"), d("13"), "PERCENT", d("100"), 2);
        assertThrows(KDBizException.class, full::calculate);
    }
}
