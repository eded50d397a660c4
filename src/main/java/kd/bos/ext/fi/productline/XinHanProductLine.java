/*
 * Implements ProductLine with the fixed name "xinhan" and logs a line every time the name is asked
 * for.
 */
package kd.bos.ext.fi.productline;

import kd.bos.ProductLine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * xinhan product line
 *
 */
public class XinHanProductLine implements ProductLine {

    private static final Log log = LogFactory.getLog(XinHanProductLine.class);

    @Override
    public String productLineName() {
        log.info("XinHanProductLine begin");
        return "xinhan";
    }
}
