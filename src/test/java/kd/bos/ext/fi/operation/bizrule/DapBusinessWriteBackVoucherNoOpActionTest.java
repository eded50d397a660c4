/*
 * Runs the aicore-voucherno.json host job, whose form events change the number of a generated
 * voucher, and checks the rows it prints for both report tables. HostJob.run returns the whole
 * printed text, so each assertion matches a fragment of it and passes that text as the failure
 * message.
 */
package kd.bos.ext.fi.operation.bizrule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** A changed number of a generated voucher reaches both generation reports, unless generation itself saved it. */
class DapBusinessWriteBackVoucherNoOpActionTest {

    @Test
    void theNewNumberIsWrittenToTheReportsOfThatVoucherOnly() {
        String out = HostJob.run(HostJobFiles.read("aicore-voucherno.json"));
        // Ordered by fglvoucherid, only voucher 9001 takes the new number 记-0100, while 9002 keeps
        // 记-0002.
        assertTrue(out.contains("order by fglvoucherid\n  [9001,\"记-0100\"]\n  [9002,\"记-0002\"]\n"), out);
        assertTrue(out.endsWith("[glvoucher, glvoucherno]\n  [9001,\"记-0100\"]\n  [9002,\"记-0002\"]\n"), out);
    }

    @Test
    void aSaveByVoucherGenerationOrOfAnotherSourceWritesNothing() {
        JSONObject job = HostJobFiles.read("aicore-voucherno.json");
        // Swapping the second event for a save whose option isdap is "true" leaves 9001 at its old
        // number 记-0001.
        job.getJSONObject("form").getJSONArray("events").set(1, JSON.parseObject("{\"operation\": \"save\", \"option\": {\"isdap\": \"true\"}}"));
        String out = HostJob.run(job);
        assertTrue(out.contains("order by fglvoucherid\n  [9001,\"记-0001\"]\n"), out);

        job = HostJobFiles.read("aicore-voucherno.json");
        // With the form on voucher 9002, the last table still shows both old numbers.
        job.getJSONObject("form").put("id", 9002);
        String other = HostJob.run(job);
        assertTrue(other.endsWith("[glvoucher, glvoucherno]\n  [9001,\"记-0001\"]\n  [9002,\"记-0002\"]\n"), other);
    }
}
