/*
 * Maps each data value type to an integer code, the prefix and sequence number of the flex column
 * that stores it, and a JDBC type. Three lookups turn outside representations into constants:
 * getEnum by numeric code, getEnumByFlexFieldDataType by flex-field type digit, and
 * getEnumByNumber by type keyword. They use different numberings, so the same digit can select
 * different constants. getAlgoDataType links the JDBC type to the kd.bos.algo DataType.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.enums;

import java.sql.JDBCType;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.bos.ext.fi.ai.v2.fah.service.enums.IFahCodeEnum;
import kd.bos.ext.fi.util.StringUtils;

/**
 * 数据值类型
 *
 */
public enum FahDataValueTypeEnum implements IFahCodeEnum<Integer> {

    /**
     * The arguments are code, flex column prefix, flex value column sequence number and JDBC type.
     * Several constants share a prefix and sequence number (BaseProp, AssistProp and Int are all
     * IDAttr, 0, BIGINT), so the column alone does not identify the type.
     */
    Date(0, "DateAttr", 2, JDBCType.TIMESTAMP), //0
    BaseProp(1, "IDAttr", 0, JDBCType.BIGINT), //1
    AssistProp(2, "IDAttr", 0, JDBCType.BIGINT), //2
    Decimal(3, "NumAttr", 3, JDBCType.NUMERIC), //3
    Int(4, "IDAttr", 0, JDBCType.BIGINT),   //4
    Bool(5, "TxtAttr", 1, JDBCType.BOOLEAN),   //5
    String(6, "TxtAttr", 1, JDBCType.VARCHAR),   //6
    Amount(7, "NumAttr", 3, JDBCType.DECIMAL),   //7
    Combo(8, "TxtAttr", 1, JDBCType.CHAR),   //8
    Mul_String(9, "TxtAttr", 1, JDBCType.VARCHAR),  //9
    Int32(10, "IDAttr", 0, JDBCType.INTEGER),  //10
    FahValueSet(20, "TxtAttr", 1, JDBCType.VARCHAR),
    Kingdee_AccountTable(21, "TxtAttr", 1, JDBCType.VARCHAR),
    Kingdee_AcctAssistDim(22, "IDAttr", 0, JDBCType.BIGINT),
    Kingdee_BillDropDownList(23, "TxtAttr", 1, JDBCType.VARCHAR),
    Kingdee_BillField(24, "TxtAttr", 1, JDBCType.VARCHAR),

    Kingdee_CashFlow(25, "TxtAttr", 1, JDBCType.VARCHAR),
    BillNo(97, "TxtAttr", 1, JDBCType.VARCHAR),
    Entry(98, "TxtAttr", 1, JDBCType.VARCHAR),
    UploadFile(99, "TxtAttr", 1, JDBCType.CLOB),


    ;


    //<editor-fold desc="属性">
    private final int code;
    /**
     * The name fragment of the flex column that holds values of this type;
     * getFlexColumnPrefix(true) adds a leading f.
     */
    private final String flexColumnPrefix;
    /**
     * Across all constants, each prefix always pairs with the same number: IDAttr 0, TxtAttr 1,
     * DateAttr 2, NumAttr 3.
     */
    private final int flexValueColumnSeqNo;
    private final JDBCType jdbcTypeCode;

    private transient Object _default_cache;

    //</editor-fold>

    //<editor-fold desc="构造器">

    FahDataValueTypeEnum(int code,
                         String flexColumnPrefix,
                         int flexValueColumnSeqNo,
                         JDBCType jdbcTypeCode) {
        this.code = code;
        this.flexColumnPrefix = flexColumnPrefix;
        this.flexValueColumnSeqNo = flexValueColumnSeqNo;
        this.jdbcTypeCode = jdbcTypeCode;
    }
    //</editor-fold>

    //<editor-fold desc="getter">
    public String getFlexColumnPrefix() {
        return flexColumnPrefix;
    }

    public Integer getCode() {
        return code;
    }

    public int getFlexValueColumnSeqNo() {
        return flexValueColumnSeqNo;
    }

    //</editor-fold>
    public String getFlexColumnPrefix(boolean includeF) {
        // With includeF set, String gives fTxtAttr instead of TxtAttr.
        return includeF ? "f" + flexColumnPrefix : flexColumnPrefix;
    }

    //<editor-fold desc="方法">

    public static FahDataValueTypeEnum getEnum(Byte code) {
        // Null, and any byte not listed (such as 11 to 19), give null rather than an exception.
        if (code == null) return null;
        switch (code) {
            case 0:
                return Date;
            case 1:
                return BaseProp;
            case 2:
                return AssistProp;
            case 3:
                return Decimal;
            case 4:
                return Int;
            case 5:
                return Bool;
            case 6:
                return String;
            case 7:
                return Amount;
            case 8:
                return Combo;
            case 9:
                return Mul_String;
            case 10:
                return Int32;
            case 20:
                return FahValueSet;
            case 21:
                return Kingdee_AccountTable;
            case 22:
                return Kingdee_AcctAssistDim;
            case 23:
                return Kingdee_BillDropDownList;
            case 24:
                return Kingdee_BillField;

            case 25:
                return Kingdee_CashFlow;
            case 97:
                return BillNo;
            case 98:
                return Entry;
            case 99:
                return UploadFile;

        }
        return null;
    }

    public FahDataValueTypeEnum parse(Byte code) {
        return getEnum(code);
    }

    public static FahDataValueTypeEnum getEnumByFlexFieldDataType(final String strType) {
        if (StringUtils.isEmpty(strType)) return null;
        // Input is trimmed and lower-cased before matching. These digits are not getEnum codes:
        // "3" gives String here, while getEnum(3) gives Decimal. Any other non-empty value throws.
        switch (strType.trim().toLowerCase(Locale.ROOT)) {
            case "1":
                return BaseProp;

            case "2":
                return AssistProp;

            case "3":
                return String;

            case "4":
                return Bool;

            case "5":
                return Decimal;

            case "6":
                return Date;
            default:
                throw new IllegalArgumentException("Not Support Flex Field Data Type! " + strType);
        }

    }

    /**
     * 基于number值判断类型
     */
    public static FahDataValueTypeEnum getEnumByNumber(String number) {
        if (StringUtils.isEmpty(number)) return null;
        // Lower-cases but does not trim, so " txt" gives null. Both amount and number map to
        // Decimal rather than Amount, and unknown keywords give null.
        switch (number.toLowerCase(Locale.ROOT)) {
            case "txt":
                return String;
            case "amount":
            case "number":
                return Decimal;
            case "date":
                return Date;
            case "basedata":
                return BaseProp;
            case "boolean":
                return Bool;
            case "entry":
                return Entry;
            case "assistant":
                return AssistProp;
            default:
                return null;

        }


    }

    public JDBCType getJDBCTypeCode() {
        return this.jdbcTypeCode;
    }

    public DataType getAlgoDataType() {
        // Converts through the java.sql.Types number of the stored JDBC type, for example VARCHAR
        // for String and CLOB for UploadFile.
        return DataType.fromSqlType(this.jdbcTypeCode.getVendorTypeNumber());
    }


    //</editor-fold>
}
