/*
 * Runs QueryProjectBudgetOp through the host on pmas_projectbill, whose querybudget operation is a
 * do-nothing operation handled by that class, with bills PB-001 and PB-002. From a list with
 * exactly one selected row, or from a bill page, the operation opens pmbs_projectbudgetview
 * modally. It passes the bill's data serialized as a JSON array string along with the entity
 * number. On a list with any other number of rows it shows a tip and stops.
 */
package kd.bos.ext.pmgt.operation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;

/** The project budget report, opened from a project bill's list or page. */
class QueryProjectBudgetOpTest {

    /**
     * Shared job text ending in a comma, so each test prepends the opening brace and appends its
     * form object.
     */
    private static final String ENTITIES = """
        "entities": {"pmas_projectbill": {"fields": {"billno": "string", "amount": "decimal"},
            "operations": [{"key": "querybudget", "type": "donothing",
                            "formOperate": "kd.bos.ext.pmgt.operation.QueryProjectBudgetOp"}]}},
        "data": {"pmas_projectbill": [{"id": 1, "billno": "PB-001", "amount": 1200}, {"id": 2, "billno": "PB-002", "amount": 80}]},
        """;

    @Test
    void theSelectedBillOpensInTheBudgetReport() {
        // PB-002 is preselected through selected, so the one-row rule passes.
        String out = HostJob.run("{" + ENTITIES + """
            "form": {"formId": "pmas_projectbill_list", "kind": "list", "entity": "pmas_projectbill", "selected": [2],
                     "events": [{"operation": "querybudget"}]}}""");
        // dataEntity is itself a JSON string, hence the escaped quotes; the report receives the
        // whole row of bill 2.
        assertTrue(out.contains("pmas_projectbill_list: show form pmbs_projectbudgetview (Modal) params "
                + "{\"dataEntity\":\"[{\\\"id\\\":2,\\\"billno\\\":\\\"PB-002\\\",\\\"amount\\\":80}]\",\"entityNumber\":\"pmas_projectbill\"}"), out);
    }

    @Test
    void aListNeedsExactlyOneRowButABillPageIsNotChecked() {
        String list = HostJob.run("{" + ENTITIES + """
            "form": {"formId": "pmas_projectbill_list", "kind": "list", "entity": "pmas_projectbill",
                     "events": [{"operation": "querybudget"}, {"select": [1, 2]}, {"operation": "querybudget"}]}}""");
        // No selection and two selected rows both get the same tip and a stopped operation.
        assertTrue(list.contains("""
            event {"operation":"querybudget"}
              pmas_projectbill_list: operation querybudget
              pmas_projectbill_list: tip 只能选择一张单据。
              pmas_projectbill_list: operation querybudget stopped
            event {"select":[1,2]}
            event {"operation":"querybudget"}
              pmas_projectbill_list: operation querybudget
              pmas_projectbill_list: tip 只能选择一张单据。
              pmas_projectbill_list: operation querybudget stopped
            """), list);
        assertFalse(list.contains("show form"), list);
        // A bill page has no selection to check, so bill 1 opens in the report.
        String bill = HostJob.run("{" + ENTITIES + """
            "form": {"formId": "pmas_projectbill", "kind": "bill", "id": 1, "events": [{"operation": "querybudget"}]}}""");
        assertTrue(bill.contains("show form pmbs_projectbudgetview (Modal) params {\"dataEntity\":\"[{\\\"id\\\":1,"), bill);
    }
}
