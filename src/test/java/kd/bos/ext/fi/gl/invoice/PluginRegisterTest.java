/*
 * Runs closeperiod-invoice-plugin.json, whose steps call PluginRegister.getPluginInstane for app
 * ap. The first call prints a ClassNotFoundException for the configured class, and the last call
 * returns an empty object.
 */
package kd.bos.ext.fi.gl.invoice;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** The invoice view plug-in of each app, from the built-in list and the configuration centre. */
class PluginRegisterTest {

    @Test
    void theConfigurationReplacesAnAppsPlugInAndOtherAppsGetTheEmptyOne() throws Exception {
        String out = HostJob.run(HostJobFiles.read("closeperiod-invoice-plugin.json"));
        assertTrue(out.startsWith("call PluginRegister.getPluginInstane[\"ap\"]\n"
                + "error java.lang.ClassNotFoundException: kd.fi.ap.business.invoice.GlInvoiceViewImpl\n"), out);
        assertTrue(out.endsWith("call PluginRegister.getPluginInstane[\"ap\"]\nreturned {}\n"), out);
        // ap and cas, both without a loadable plug-in, get the very same instance, and its view
        // returns an empty result for an empty map.
        assertSame(PluginRegister.getPluginInstane("ap"), PluginRegister.getPluginInstane("cas"));
        assertTrue(PluginRegister.getPluginInstane("cas").view(Collections.emptyMap()).isEmpty());
    }
}
