/*
 * Serializable result of an aging query; it declares no fields, only its serialization version.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;

/**
 * Data of an aging query's result; an empty one stands for "no aging data".
 */
public class AgingServiceResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
