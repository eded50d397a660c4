/*
 * Lists the states a service result can end in, each paired with a lowercase string code that
 * getCode returns for the IFahCodeEnum contract.
 */
package kd.bos.ext.fi.ai.v2.fah.service.enums;

/**
 * 服务执行结果状态
 *
 */
public enum FahServiceResultStatusEnum implements IFahCodeEnum<String> {


    Success("success"),
    NotStarted("notStarted"),
    Running("running"),
    Failed("failed");

    //<editor-fold desc="属性">

    final String code;

    //</editor-fold>

    //<editor-fold desc="构造器">

    FahServiceResultStatusEnum(String code) {
        this.code = code;
    }

    //</editor-fold>

    //<editor-fold desc="Getter/Setter">

    public String getCode() {
        return code;
    }

    //</editor-fold>
}
