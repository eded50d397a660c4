/*
 * Runs misc-bank-province.json and checks GetProvinceCity, a formula function that takes a bank
 * key and the word province or city. The trace shows that the second argument is matched
 * regardless of case, that an unknown bank gives null, and that a decimal first argument is
 * refused with a type error naming Long and String.
 */
package kd.bos.ext.fi.func;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** The formula function giving the province or city of a bank's administrative division. */
class GetProvinceCityTest {

    @Test
    void aDistrictGivesItsCitysProvinceAndOtherArgumentsAreRefused() {
        String out = HostJob.run(HostJobFiles.read("misc-bank-province.json"));
        assertTrue(out.contains("""
            call new GetProvinceCity[].call[["B-002","province"]]
            returned "浙江省"
            call new GetProvinceCity[].call[["B-002","city"]]
            returned "杭州市"
            call new GetProvinceCity[].call[["B-001","PROVINCE"]]
            returned "浙江省"
            call new GetProvinceCity[].call[["B-404","city"]]
            returned null
            call new GetProvinceCity[].call[[12.5,"city"]]
            error java.lang.RuntimeException: 数据类型错误，期望的类型为Long或String，实际类型：java.math.BigDecimal。
            """), out);
        // A function obtained from getInstance(null) still works; Long 11 gives 杭州市, the same city
        // that B-002 gives in the trace.
        assertEquals("杭州市", new GetProvinceCity().getInstance(null).call(11L, "city"));
    }
}
