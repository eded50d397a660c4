/*
 * Maps the report types balance sheet, income, cash flow and ledger to lower-case codes, with a
 * reverse lookup from a code back to its constant.
 */
package kd.bos.ext.fi.gl.mservice.enums;

/**
 * 报表类型枚举
 */
public enum TaxReportType {

    /**
     * 资产负债表
     */
    BALANCESHEET("balancesheet"),
    /**
     * 利润表
     */
    INCOME("income"),
    /**
     * 现金流量表
     */
    CASHFLOW("cashflow"),
    /**
     * 台账
     */
    TAXSHOW("taxshow"),
    ;

    private final String reportTypeCode;

    TaxReportType(String reportTypeCode) {
        this.reportTypeCode = reportTypeCode;
    }


    public String getReportTypeCode() {
        return reportTypeCode;
    }

    /**
     * A linear scan with an exact, case-sensitive match, so "Income" or a null code returns null.
     */
    public static TaxReportType getEnumByCode(String code) {
        for (TaxReportType value : TaxReportType.values()) {
            if (value.getReportTypeCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
