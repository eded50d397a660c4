/*
 * Asks the host for form names from one fixture. It checks the label that each of the two close
 * bills gets.
 */
package kd.fi.iep.dao;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** Form names, with the period-close labels in front of the design names. */
class FormDesignDaoTest {

    @Test
    void onlyThePeriodCloseBillsTakeAPeriodCloseLabel() {
        String out = HostJob.run(HostJobFiles.read("iep-form-names.json"));
        // Each case is found by the argument pair dumped just before its returned name. The second
        // argument, empty or gl01, tells the calls for the same form apart.
        assertTrue(out.contains("[\"gl_closeperiod\",\"\"]\nreturned \"总账结账\""), out);
        assertTrue(out.contains("[\"fa_periodclosebill\",\"\"]\nreturned \"月末结账\""), out);
        assertTrue(out.contains("[\"gl_closeperiod\",\"gl01\"]\nreturned \"总账结账\""), out);
    }
}
