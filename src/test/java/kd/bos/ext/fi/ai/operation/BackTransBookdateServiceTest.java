/*
 * Tests cancelling "move to next month" with aiop-back-bookdate.json, checking the per-bill
 * errors, the record ids queued to TransbookdateUtilService, and the book dates printed
 * afterwards.
 */
package kd.bos.ext.fi.ai.operation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Cancelling "move to next month": a bill gets back the book date of its newest record. */
class BackTransBookdateServiceTest {

    @Test
    void theNewestRecordsDateComesBackAndItsRecordGoesToTheBookdateService() {
        // Bill 4 was never moved and bill 3 is still in distribution, so only bills 1 and 2 go on;
        // their records 12 and 13 are queued with the operation BackTransBookdate.
        String out = HostJob.run(HostJobFiles.read("aiop-back-bookdate.json"));
        assertTrue(out.contains("  Error on 4: 该单据未执行“转入下月”操作。\n  Error on 3: 该单据还在分布式中，不能取消转入下月。\n"), out);
        assertTrue(out.contains("queued backtrans_bookdate/transbookdate [1, 2] -> fi/ai/TransbookdateUtilService "
                + "{\"list\":[12,13],\"operation\":\"BackTransBookdate\"} [1, 2]\n"), out);
        // The printed rows show the bills' book dates afterwards: bills 1 and 2 in March, and bill
        // 3 still on its April date.
        assertTrue(out.contains("""
              [1,"2024-03-25 00:00:00"]
              [2,"2024-03-10 00:00:00"]
              [3,"2024-04-01 00:00:00"]
            """), out);
    }

    @Test
    void aBillTypeWithoutABookDateFieldIsRefused() {
        JSONObject job = HostJobFiles.read("aiop-back-bookdate.json");
        // Redeclaring bookdate as a plain date field leaves the bill type without a book-date
        // typed field, so bills 1 and 2 are both refused and nothing is queued.
        job.getJSONObject("entities").getJSONObject("ar_finarbill").getJSONObject("fields").put("bookdate", "date");
        String out = HostJob.run(job);
        assertTrue(out.contains("  Error on 1: 该单据没有记账日期类型字段，不能执行“取消转入下月”操作。"), out);
        assertTrue(out.contains("  Error on 2: 该单据没有记账日期类型字段，不能执行“取消转入下月”操作。"), out);
        assertFalse(out.contains("queued"), out);
    }
}
