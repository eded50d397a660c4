/*
 * Tests FahRegBillDao reading allowed statuses, date and org fields, and registered bill numbers
 * from fah_regbill rows that fah-reg-org.json seeds with its call removed.
 */
package kd.bos.ext.fi.ai.v2.fah.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** The bill registrations of event accounting, read by bill type. */
class FahRegBillDaoTest {

    @Test
    void theKeyFieldRowsOfEnabledRegistrationsGiveStatusesDateAndOrg() {
        JSONObject job = HostJobFiles.read("fah-reg-org.json");
        job.remove("call");
        // The first status value " B,,C" has a blank and an empty item, and both are dropped, so
        // the statuses across the two rows read B, C, D. The date field returned is bizdate, from
        // the first row.
        job.getJSONObject("data").getJSONArray("fah_regbill").getJSONObject(0).put("keyfieldentry", JSON.parseArray(
                "[{\"srcbillstatusval\": \" B,,C\", \"srcbilldatefieldnum\": \"bizdate\"},"
                + " {\"srcbillstatusval\": \"D\", \"srcbilldatefieldnum\": \"auditdate\"}]"));
        // A registration with enable "0" for ap_finapbill; it is left out of the registered
        // numbers and yields no statuses.
        job.getJSONObject("data").getJSONArray("fah_regbill").add(JSON.parseObject(
                "{\"id\": 2, \"enable\": \"0\", \"srcbilltype\": \"ap_finapbill\", \"srcbillorgfield\": \"org\"}"));
        HostJob.run(job);
        assertEquals("billstatus", FahRegBillDao.queryAllowBillStatus("ar_finarbill").item1);
        assertEquals(List.of("B", "C", "D"), FahRegBillDao.queryAllowBillStatus("ar_finarbill").item2);
        assertEquals("bizdate", FahRegBillDao.batchQuerySrcDateAndSrcOrg(Set.of("ar_finarbill")).get("ar_finarbill").item1);
        assertEquals("org", FahRegBillDao.batchQuerySrcDateAndSrcOrg(Set.of("ar_finarbill")).get("ar_finarbill").item2);
        assertEquals(Set.of("ar_finarbill"), FahRegBillDao.getRegBillNumbers());
        assertEquals(List.of(), FahRegBillDao.queryAllowBillStatus("ap_finapbill").item2);
    }
}
