/*
 * Describes each kind of dimension with a string code, an integer index parsed from that code, and
 * the base data entity to read. It also holds the number, name and id field names and a SQL select
 * list. parse turns a code back into a constant, and getNeedRegCKDimCategories returns a fixed
 * subset of the constants.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.enums;

import kd.bos.ext.fi.ai.v2.fah.service.enums.IFahCodeEnum;

/**
 * 需要自动注册的维度类型
 *
 */
public enum FahRegDimCategoryEnum implements IFahCodeEnum<String> {


    /**
     * For this constant the id and select fields reach into comassistentry entry rows, while the
     * others select top-level columns. Some lists select literal constants, such as '' flexid or
     * '3' valuetype, instead of stored columns.
     */
    Common_Vch_Dim("0", "bd_accounttable",
            "comassistnumber", "comassistname"
            , "comassistentry.id", "comassistentry, comassistentry.id, comassistentry.valuesourcetype, '' flexid, comassistentry.comassistnumber, comassistentry.comassistname"
    ),

    Acct_Asst_Dim("1", "bd_asstacttype",
            "number", "name"
            , "id", "id, valuetype, flexid, flexfield, number, name"
    ),


    Biz_Dim("2", "ai_asstacttype",
            "number", "name"
            , "id", "id, datatype, '' flexid, flexfiled, number, name"
    ),

    Vch_Desc_Dim("3", "bd_desc_asstacttype",
            "number", "name"
            , "id", "id, valuetype, flexid, flexfield, number, name"
    ),

    /**
     * Carries the same base data, field names and select list as Acct_Asst_Dim and differs only in
     * its code.
     */
    MainCashFlow_Asst_Dim("4", "bd_asstacttype",
            "number", "name"
            , "id", "id, valuetype, flexid, flexfield, number, name"
    ),

    XLA_ExtField_Dim("5", "fah_acctextendfield",
            "number", "name"
            , "id", "id, '3' valuetype, '' flexid, '' flexfield, number, name"
    ),


    VLA_Main_Dim("6", "fah_vla_header",
            "number", "name"
            , "id", "TODO--"
    ),
    //维表：选择字段在数据源中的取值
    UJ_SELECT_FIELD("8", "",
            "", ""
            , "", ""
    ),
    //维表：常量
    UJ_CONSTANT_FIELD("9", "",
            "", ""
            , "", ""
    ),

    ;


    //<editor-fold desc="属性">
    String code;
    int index;
    String basedataName;
    String fieldNumber;
    String fieldName;
    String idName;
    String sqlSelectFields;


    //</editor-fold>

    //<editor-fold desc="构造器">

    FahRegDimCategoryEnum(String code,
                          String basedataName,
                          String fieldNumber,
                          String fieldName,
                          String idName,
                          String sqlSelectFields) {
        this.code = code;
        // Every code must be a decimal integer, or class initialisation fails. Codes 0 to 6, 8 and
        // 9 give matching indexes, and 7 is unused.
        this.index = Integer.parseInt(code);
        this.basedataName = basedataName;
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.idName = idName;
        this.sqlSelectFields = sqlSelectFields;
    }

    //</editor-fold>

    //<editor-fold desc="方法">

    public static FahRegDimCategoryEnum parse(String code) {
        // Null or blank codes give null, but matching is exact and untrimmed, so " 1" or the
        // unused "7" throw IllegalArgumentException.
        if (code == null || code.trim().isEmpty()) return null;
        switch (code) {
            case "0":
                return Common_Vch_Dim;
            case "1":
                return Acct_Asst_Dim;
            case "2":
                return Biz_Dim;
            case "3":
                return Vch_Desc_Dim;
            case "4":
                return MainCashFlow_Asst_Dim;
            case "5":
                return XLA_ExtField_Dim;
            case "6":
                return VLA_Main_Dim;
            case "8":
                return UJ_SELECT_FIELD;
            case "9":
                return UJ_CONSTANT_FIELD;

        }
        throw new IllegalArgumentException("Unknown Code=" + code);
    }

    public static FahRegDimCategoryEnum[] getNeedRegCKDimCategories() {
        // Builds a new array on each call, so callers may modify it. The six entries leave out
        // MainCashFlow_Asst_Dim and both UJ constants.
        return new FahRegDimCategoryEnum[]{
                Common_Vch_Dim,
                Acct_Asst_Dim,
                Biz_Dim,
                Vch_Desc_Dim,
                XLA_ExtField_Dim,
                VLA_Main_Dim,
        };
    }

    //</editor-fold>

    //<editor-fold desc="Getter/Setter">

    public int getIndex() {
        return index;
    }

    public String getCode() {
        return code;
    }

    public String getBasedataName() {
        return basedataName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getIdName() {
        return idName;
    }


    public String getSqlSelectFields() {
        return sqlSelectFields;
    }

    //</editor-fold>
}
