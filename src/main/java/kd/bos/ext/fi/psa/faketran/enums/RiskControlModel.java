/*
 * Lists three risk control modes (error, warn only, none), each tied to the string code that
 * getCode returns.
 */
package kd.bos.ext.fi.psa.faketran.enums;

/**
 * 风险控制模式
 */
public enum  RiskControlModel {
    /**
     * 报错控制
     */
    ERROR_CONTROL("errorcontrol"),
    /**
     * 仅预警
     */
    WARN_CONTROL("warn"),
    /**
     * 不控制
     */
    NO_CONTROL("nocontrol");

    private String code;

    RiskControlModel(String code){
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
