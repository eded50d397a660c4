/*
 * Runs the host on a stored job and checks that its output reports the XinHanProductLine class
 * registered under the product line name xinhan.
 */
package kd.bos.ext.fi.productline;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** The product line the host finds among the service providers. */
class XinHanProductLineTest {

    @Test
    void theHostFindsTheProductLineByItsRegistration() {
        String out = HostJob.run(HostJobFiles.read("misc-product-line.json"));
        assertTrue(out.contains("product line kd.bos.ext.fi.productline.XinHanProductLine: xinhan\n"), out);
    }
}
