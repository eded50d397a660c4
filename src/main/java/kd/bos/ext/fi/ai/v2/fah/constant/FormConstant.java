/*
 * Holds shared constants only; the private constructor keeps the class from being instantiated.
 */
package kd.bos.ext.fi.ai.v2.fah.constant;

import kd.bos.db.DBRoute;

/**
 * Constants of the event accounting forms and tables.
 */
public class FormConstant {

    /** The route of the event accounting tables. */
    public static final DBRoute AI = DBRoute.of("ai");

    private FormConstant() {
    }
}
