/*
 * Loads book-register.json through HostJob and checks BookRegisterService. The first test reads
 * the fixture's own call output and expects the gl and ar registrations but not im. The second
 * removes that call, runs the job only to load the register, and queries the service statically.
 */
package kd.bos.ext.fi.gl.closeperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** The book register, read from bd_accountbookregister. */
class BookRegisterServiceTest {

    @Test
    void registrationsOfOneCloud() {
        String out = HostJob.run(HostJobFiles.read("book-register.json"));
        assertTrue(out.contains("\"bizApp\":\"gl\""), out);
        assertTrue(out.contains("\"bizApp\":\"ar\""), out);
        assertFalse(out.contains("\"bizApp\":\"im\""), out);
    }

    @Test
    void lookupsByAppAndCloud() {
        com.alibaba.fastjson.JSONObject job = HostJobFiles.read("book-register.json");
        // Without the call, the job only loads the register rows that the static lookups below
        // read.
        job.remove("call");
        HostJob.run(job);
        assertEquals("gl_closeperiod", BookRegisterService.queryByBizApp("gl").getCloseEntityOfCloseOp());
        // An app with no registration gives null here, yet isBookOnOrg still returns true for it
        // below.
        assertNull(BookRegisterService.queryByBizApp("cas"));
        assertFalse(BookRegisterService.isBookOnOrg("gl"));
        assertTrue(BookRegisterService.isBookOnOrg("ar"));
        assertTrue(BookRegisterService.isBookOnOrg("cas"));
        // The cloud numbers come back as a list in this order, fi before scm.
        assertEquals(List.of("fi", "scm"), BookRegisterService.queryAllCloudNum());
    }
}
