/*
 * Lists how a base data field value is stored, each mode carrying an integer code. getCodeStr
 * renders that code as text, and parse reads the text back.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.enums;

import kd.bos.ext.fi.ai.v2.fah.service.enums.IFahCodeEnum;

/**
 * 基础资料字段值数据存储模式
 *
 */
public enum VLABasePropValueStoreModeEnum implements IFahCodeEnum<Integer> {
    RAW_VALUE (0),//直接存储原始值
    NUMBER_CODE (1),//存储基础资料的编码
    DISPLAY_NAME (2),//存储基础资料显示值（名称，或根据资料模型展示）
    NUMBER_AND_DISPLAY_NAME (3),//同时存储基础资料的编码和显示值
    ;


    //<editor-fold desc="属性">
    final int code;

    //</editor-fold>

    //<editor-fold desc="构造器">

    VLABasePropValueStoreModeEnum(int code) {
        this.code = code;
    }

    //</editor-fold>

    public static VLABasePropValueStoreModeEnum parse(String code) {
        if (code == null) return null;
        // Matching is exact on the strings "0" to "3". Null, padded or unknown text such as "01"
        // gives null instead of throwing.
        switch (code) {
            case "0":
                return RAW_VALUE;

            case "1":
                return NUMBER_CODE;

            case "2":
                return DISPLAY_NAME;

            case "3":
                return NUMBER_AND_DISPLAY_NAME;

            default:
                return null;
        }

    }

    @Override
    public Integer getCode() {
        return this.code;
    }

    public String getCodeStr() {
        // Round-trips with parse: NUMBER_CODE gives "1", and parse("1") returns NUMBER_CODE.
        return String.valueOf(code);
    }
}
