/*
 * Drives PlanSplitService through ArBillSplit on one AR finance bill with three detail rows, and
 * compares the returned plan rows printed one line each. The JOB template has three slots, the
 * host_appparam switches, the bill's paycond id and its recdimension id, so each test varies only
 * those. Rows are grouped by the scheme's dimension e_material unless a pay dimension or the
 * core-bill switches change the grouping. Each group's amount is then split by the payment terms
 * or by the order's plan.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.HostJob;

/** AR bills' detail rows grouped by dimensions and split into plan rows by payment terms. */
public class PlanSplitServiceTest {

    /** The split of AR finance bills, as the AR app's subclass names the bill's fields. */
    public static class ArBillSplit extends PlanSplitService {
        /**
         * Maps the service onto the bill's detailentry rows and their amount, local amount,
         * core-bill and contract fields, with sm_salorder, the order entity in JOB, as the core
         * bill type value.
         */
        public ArBillSplit(DynamicObject finBill, DynamicObject scheme) {
            super(finBill, scheme);
            detailEntryName = "detailentry";
            detailPriceTaxTotalName = "e_pricetaxtotal";
            detailPriceTaxTotalLocalName = "e_pricetaxtotalbase";
            paycondName = "paycond";
            detailCoreBillTypeName = "e_corebilltype";
            detailCoreBillTypeValue = "sm_salorder";
            detailCoreBillNo = "e_corebillno";
            detailCoreBillId = "e_corebillid";
            detailConBillNumber = "e_conbillnumber";
        }
    }

    /**
     * Currency 2 is the bill currency and 1 is the base currency, both with two decimals, and the
     * exchange rate is 7.1 with quotation "0". The second detail row has no e_corebillid, which
     * the order-plan test prints as 0.
     */
    private static final String JOB = """
        {"entities": {
            "ar_finarbill": {"fields": {"org": {"ref": "bos_org"}, "currency": {"ref": "bd_currency"}, "basecurrency": {"ref": "bd_currency"},
                "quotation": "string", "exchangerate": "decimal", "bizdate": "date", "paycond": {"ref": "bd_paycondition"},
                "recdimension": {"ref": "bd_recpaydimension"},
                "detailentry": {"entry": {"e_material": "long", "e_project": "long", "e_pricetaxtotal": "decimal", "e_pricetaxtotalbase": "decimal",
                    "e_corebilltype": "string", "e_corebillno": "string", "e_corebillid": "long", "e_conbillnumber": "string"}}}},
            "bd_currency": {"kind": "basedata", "fields": {"amtprecision": "int"}},
            "bd_paycondition": {"kind": "basedata", "fields": {"entry": {"entry": {"rate": "decimal", "days": "int"}}}},
            "bd_recpaydimension": {"kind": "basedata", "fields": {"number": "string"}},
            "ar_plansplitscheme": {"fields": {"entry": {"entry": {"dimension": "string"}}}},
            "sm_salorder": {"fields": {"planentry": {"entry": {"planrate": "decimal", "plandate": "date"}}}}},
         "data": {
            "bd_currency": [{"id": 1, "amtprecision": 2}, {"id": 2, "amtprecision": 2}],
            "bd_paycondition": [{"id": 5, "entry": [{"rate": 30, "days": 0}, {"rate": 70, "days": 30}]}],
            "bd_recpaydimension": [{"id": 8, "number": "DIM-PRJ"}],
            "ar_plansplitscheme": [{"id": 1, "entry": [{"dimension": "e_material"}]}],
            "sm_salorder": [{"id": 7001, "planentry": [{"planrate": 40, "plandate": "2024-04-10"}, {"planrate": 60}]}],
            "host_appparam": %s,
            "ar_finarbill": [{"id": 1, "org": 100, "currency": 2, "basecurrency": 1, "quotation": "0", "exchangerate": 7.1,
                "bizdate": "2024-03-15", "paycond": %s, "recdimension": %s,
                "detailentry": [
                    {"e_material": 11, "e_project": 1, "e_pricetaxtotal": 100.01, "e_pricetaxtotalbase": 710.07, "e_corebilltype": "sm_salorder", "e_corebillid": 7001},
                    {"e_material": 12, "e_project": 1, "e_pricetaxtotal": 50, "e_pricetaxtotalbase": 355, "e_corebilltype": "sm_salorder"},
                    {"e_material": 11, "e_project": 2, "e_pricetaxtotal": 20, "e_pricetaxtotalbase": 142, "e_corebilltype": "sm_salorder", "e_corebillid": 7001}]}]},
         "replies": [{"cloud": "bd", "app": "sbd", "service": "RecPayDimensionService", "method": "getDimFieldMapping",
                      "reply": {"matentry": {"PRJ": "detailentry.e_project"}, "prentry": {"PRJ": "planentry.p_project"}}}],
         "call": {"class": "kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitServiceTest$ArBillSplit", "method": "execute",
                  "new": [{"entity": "ar_finarbill", "id": 1}, {"entity": "ar_plansplitscheme", "id": 1}]}}""";

    /**
     * The switch list for the payment-condition tests: plansettle false for app ar at org 100.
     */
    private static final String NONE = "[{\"app\": \"ar\", \"org\": 100, \"key\": \"plansettle\", \"value\": false}]";

    /**
     * Fills the template's three %s slots in order, and a null is written as JSON null, which
     * leaves the bill without paycond or recdimension.
     */
    private static String run(String switches, Object paycond, Object dimension) {
        return HostJob.run(JOB.formatted(switches, paycond, dimension));
    }

    /** The plan rows, one line each: group, detail rows, dimension values, amount, local amount, percent and due date. */
    private static String rows(String out) {
        StringBuilder sb = new StringBuilder();
        // Takes everything after the first "returned " (nine characters) as the JSON array of plan
        // rows, so the call's result must be the last thing printed.
        String returned = out.substring(out.indexOf("returned ") + 9).trim();
        for (Object o : JSON.parseArray(returned)) {
            JSONObject row = (JSONObject) o;
            JSONObject group = row.getJSONObject("detailGroupData");
            sb.append(group.get("splitDimensionId")).append(' ').append(group.get("detailEntryIndexs")).append(' ')
                    .append(group.get("dimensionMap")).append(' ').append(group.get("priceTaxTotal")).append(' ')
                    .append(group.get("priceTaxTotalLocal")).append(' ').append(row.get("rate")).append(' ')
                    .append(row.get("dueDate")).append('\n');
        }
        return sb.toString();
    }

    @Test
    void theConditionsTermsSplitEachGroupAndTheLastTermTakesTheRemainder() {
        // Group 0 is rows 0 and 2 (material 11): 100.01 + 20 = 120.01. Thirty percent of that is
        // 36.003, rounded to 36.00, and the last term takes 120.01 − 36.00 = 84.01. The local
        // amounts are 36.00 × 7.1 = 255.60 and 852.07 − 255.60 = 596.47, and the due dates are
        // 2024-03-15 plus 0 and plus 30 days.
        String out = rows(run(NONE, 5, null));
        assertEquals("""
            0 [0,2] {"e_material":11} 36.00 255.60 30 2024-03-15 00:00:00
            0 [0,2] {"e_material":11} 84.01 596.47 70 2024-04-14 00:00:00
            1 [1] {"e_material":12} 15.00 106.50 30 2024-03-15 00:00:00
            1 [1] {"e_material":12} 35.00 248.50 70 2024-04-14 00:00:00
            """, out);
    }

    @Test
    void withoutAConditionTheOrdersPlanSplitsTheRowsOfThatOrderOnly() {
        // With plansettle, splitbycorebill and loadorderplan on and no condition, the grouping
        // adds the core-bill fields, and order 7001's plan rates 40 and 60 split its group.
        String out = rows(run("""
            [{"app": "ar", "org": 100, "key": "plansettle", "value": true},
             {"app": "arap", "org": 0, "key": "splitbycorebill", "value": true},
             {"app": "arap", "org": 0, "key": "loadorderplan", "value": true}]""", null, null));
        // Forty percent of 120.01 is 48.00, leaving 72.01, and the second plan entry has no
        // plandate, so its date is the bizdate. Row 1 has no core bill, so its group keeps the
        // whole 50 and 355, unrounded, at 100.
        assertEquals("""
            0 [0,2] {"e_material":11,"e_corebillid":7001,"e_conbillnumber":"","e_corebillno":"","e_corebilltype":"sm_salorder"} 48.00 340.80 40 2024-04-10 00:00:00
            0 [0,2] {"e_material":11,"e_corebillid":7001,"e_conbillnumber":"","e_corebillno":"","e_corebilltype":"sm_salorder"} 72.01 511.27 60 2024-03-15 00:00:00
            1 [1] {"e_material":12,"e_corebillid":0,"e_conbillnumber":"","e_corebillno":"","e_corebilltype":"sm_salorder"} 50 355 100 2024-03-15 00:00:00
            """, out);
    }

    @Test
    void aPayDimensionReplacesTheSchemesDimensions() {
        // Dimension 8 and the reply's mapping of PRJ to detailentry.e_project group by e_project
        // instead. The sum 100.01 + 50 = 150.01 splits into 45.00 and 105.01, with local amounts
        // 319.50 and 1065.07 − 319.50 = 745.57.
        String out = rows(run(NONE, 5, 8));
        assertTrue(out.startsWith("""
            0 [0,1] {"e_project":1} 45.00 319.50 30 2024-03-15 00:00:00
            0 [0,1] {"e_project":1} 105.01 745.57 70 2024-04-14 00:00:00
            1 [2] {"e_project":2} 6.00 42.60 30 2024-03-15 00:00:00
            """), out);
    }
}
