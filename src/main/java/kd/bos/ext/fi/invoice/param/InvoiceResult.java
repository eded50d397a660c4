/*
 * Serializable invoice detail result; it declares no fields, only its serialization version.
 */
package kd.bos.ext.fi.invoice.param;

import java.io.Serializable;

/**
 * 发票明细查询结果，由各业务应用的查询插件给出。
 */
public class InvoiceResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
