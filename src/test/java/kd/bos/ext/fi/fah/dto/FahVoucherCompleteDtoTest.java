/*
 * Checks that FahVoucherCompleteDto follows vouchers from the given bills to every other bill
 * posted on them, across bill types and both tracker tables.
 */
package kd.bos.ext.fi.fah.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;

/** Bills that share vouchers with the bills being processed, followed through the vouchers. */
class FahVoucherCompleteDtoTest {

    /**
     * Bill 101 shares voucher 9001 with 102 and 501. Bill 501 is also on 9002, which carries 601
     * in the event tracker. Bill 103 alone has 9003.
     */
    private static final String TRACKERS = "{\"sql\": {\"t_ai_daptracker\": ["
            + "{\"fsourcebillid\": 101, \"fbilltype\": \"cas_recbill\", \"fvoucherid\": 9001},"
            + "{\"fsourcebillid\": 102, \"fbilltype\": \"cas_recbill\", \"fvoucherid\": 9001},"
            + "{\"fsourcebillid\": 501, \"fbilltype\": \"ar_finarbill\", \"fvoucherid\": 9001},"
            + "{\"fsourcebillid\": 501, \"fbilltype\": \"ar_finarbill\", \"fvoucherid\": 9002}],"
            + " \"t_fah_evt_tracker\": ["
            + "{\"fsrc_billtype\": \"ap_finapbill\", \"fsrc_billid\": 601, \"fstatus\": \"4\", \"fgl_header_id\": 9002},"
            + "{\"fsrc_billtype\": \"cas_recbill\", \"fsrc_billid\": 103, \"fstatus\": \"4\", \"fgl_header_id\": 9003}]}}";

    @Test
    void billsReachedThroughSharedVouchersAreMissingAndALoneBillIsComplete() {
        HostJob.run(TRACKERS);
        // From 101, the search reaches 102, 501 and then 601 through 9002, so check fails. The
        // complete ids hold only 102, the one of the same type.
        FahVoucherCompleteDto dto = new FahVoucherCompleteDto(Set.of(101L), "cas_recbill");
        assertFalse(dto.check());
        assertEquals(Map.of("cas_recbill", List.of(102L), "ar_finarbill", List.of(501L), "ap_finapbill", List.of(601L)),
                dto.getMissBillMap());
        assertEquals(List.of(102L), dto.getCompleteIds());

        // Bill 103 shares its voucher with no other bill, so it is complete.
        assertTrue(new FahVoucherCompleteDto(Set.of(103L), "cas_recbill").check());
    }
}
