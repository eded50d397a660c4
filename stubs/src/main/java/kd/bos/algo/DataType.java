// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo;

import java.io.Serializable;
import java.sql.Types;

/** The type of a data set field. Each type is one shared instance, also after Java deserialization. */
public final class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType ObjectType = new DataType("Object");

    private static final DataType[] ALL = {StringType, IntegerType, LongType, BigDecimalType, DoubleType,
            BooleanType, DateType, TimestampType, ObjectType};

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type for a java.sql.Types number; ObjectType for any number not listed. */
    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return StringType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP:
                return TimestampType;
            default:
                return ObjectType;
        }
    }

    /** The type of a literal or value, as addField gives it to a new field. */
    static DataType of(Object value) {
        if (value instanceof String) {
            return StringType;
        } else if (value instanceof Integer) {
            return IntegerType;
        } else if (value instanceof Long) {
            return LongType;
        } else if (value instanceof java.math.BigDecimal) {
            return BigDecimalType;
        } else if (value instanceof Boolean) {
            return BooleanType;
        }
        return ObjectType;
    }

    private Object readResolve() {
        for (DataType type : ALL) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
