/*
 * Names the VLA operations with fixed integer codes 0, 2, 4, 8 and 16. getCode exposes the code,
 * and parse converts a code back into its constant.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.enums;

import kd.bos.ext.fi.ai.v2.fah.service.enums.IFahCodeEnum;

/**
 * VLA操作类型
 *
 */
public enum FahVLAOperateTypeEnum implements IFahCodeEnum<Integer> {
    VLA_Drop_Account (0),
    VLA_Drop_Table (2),
    VLA_Create_Table (4),
    VLA_Clean_Table_Data (8),
    VLA_Reset_Sync_Status (16),

    ;


    //<editor-fold desc="属性">

    final int code;

    //</editor-fold>

    //<editor-fold desc="构造器">

    FahVLAOperateTypeEnum(int code) {
        this.code = code;
    }

    //</editor-fold>

    //<editor-fold desc="Getter/Setter">
    public Integer getCode() {
        return code;
    }

    //</editor-fold>


    public static FahVLAOperateTypeEnum parse(int code){
        // Only exact codes match. A sum such as 6, or any other number, throws
        // IllegalArgumentException instead of returning null.
        switch (code){
            case 0:
                return VLA_Drop_Account;
            case 2:
                return VLA_Drop_Table;
            case 4:
                return VLA_Create_Table;
            case 8:
                return VLA_Clean_Table_Data;
            case 16:
                return VLA_Reset_Sync_Status;
        }

        throw new IllegalArgumentException("Not support code:"+code);
    }

}
