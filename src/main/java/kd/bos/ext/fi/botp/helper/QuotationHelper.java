/*
 * Converts with a single static method that chooses to multiply or divide from the quotation code.
 */
package kd.bos.ext.fi.botp.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts amounts between currencies by a rate and its quotation.
 */
public class QuotationHelper {

    private QuotationHelper() {
    }

    /**
     * The amount in the other currency, rounded half up at the scale: quotation "1" (indirect)
     * divides by the rate, any other multiplies. A zero rate gives zero.
     */
    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal rate, String quotation, int scale) {
        // Checked first so that an indirect quotation never divides by zero; the zero is returned
        // at the requested scale.
        if (rate.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        if ("1".equals(quotation)) {
            // Example: 100 at a rate of 6.5 with scale 2 gives 15.3846…, rounded to 15.38.
            return amount.divide(rate, scale, RoundingMode.HALF_UP);
        }
        // A null or "0" quotation ends up here: 100 × 6.5 = 650.0, set to 650.00.
        return amount.multiply(rate).setScale(scale, RoundingMode.HALF_UP);
    }
}
