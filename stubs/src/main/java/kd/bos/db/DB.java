// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.splittingread.RWContext;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.QueryTimeout;

/**
 * The SQL layer. Every route reaches one in-memory H2 database (MSSQLServer mode, for "select top
 * n"), made from schema.sql on the classpath when first opened. A statement runs on the
 * connection of the transaction open on this thread (see TX), or else on its own auto-commit
 * connection. Parameters are bound as the host binds them: Boolean as '1'/'0' text (the flags are
 * CHAR(1) columns), Character as text, java.util.Date as a timestamp.
 */
public class DB {
    private static final String URL = "jdbc:h2:mem:host;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);
    /** The host's "create only if missing" form, which H2 writes as CREATE TABLE/INDEX IF NOT EXISTS. */
    private static final Pattern IF_NOT_EXISTS = Pattern.compile(
            "^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_(?:USERTABLES|INDEXES)\\s+WHERE\\s+KSQL_(?:TABNAME|INDNAME)"
                    + "\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+(TABLE|INDEX)\\s+",
            Pattern.CASE_INSENSITIVE);
    private static boolean loaded;

    /** Runs one statement; true when it changed at least one row. */
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                statement.execute();
                return statement.getUpdateCount() > 0;
            }
        });
    }

    /** Runs the statement once for each parameter row; the counts of changed rows, one per row. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, null)) {
                for (Object[] row : params) {
                    bind(statement, row);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params);
                 ResultSet rs = statement.executeQuery()) {
                try {
                    return handler.handle(rs);
                } catch (SQLException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new KDException(e, BosErrorCode.sQL, e.getMessage());
                }
            }
        });
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    /** Reads all rows into a data set whose fields are the column labels, lower-cased. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int count = md.getColumnCount();
            Field[] fields = new Field[count];
            DataType[] types = new DataType[count];
            for (int i = 0; i < count; i++) {
                types[i] = typeOf(md.getColumnType(i + 1));
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), types[i]);
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
            while (rs.next()) {
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = read(rs, i + 1, types[i]);
                }
                builder.append(values);
            }
            return builder.build();
        });
    }

    /** A new id, unique and greater than every id given before, whatever the table. */
    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    /** Whether the table exists; the name is matched without regard to case. */
    public static boolean exitsTable(DBRoute route, String tableName) {
        String sql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND UPPER(TABLE_NAME) = UPPER(?)";
        return query(route, sql, new Object[]{tableName}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static RWContext.Factory rw() {
        return new RWContext.Factory();
    }

    /** Statements of this thread that run longer than this fail with BosErrorCode.sQLRWTimeOut until the timeout is closed. */
    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout(seconds);
    }

    /** Host side: a new connection to the one database, made from schema.sql on first use; the caller closes it. */
    public static Connection openConnection() {
        try {
            synchronized (DB.class) {
                if (!loaded) {
                    try (Connection connection = DriverManager.getConnection(URL, "sa", "")) {
                        loadSchema(connection);
                    }
                    loaded = true;
                }
            }
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    /** Host side: drops every table and makes the tables of schema.sql again, empty. */
    public static void reset() {
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            loadSchema(connection);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    private static void loadSchema(Connection connection) throws SQLException {
        InputStream in = DB.class.getResourceAsStream("/schema.sql");
        if (in == null) {
            throw new SQLException("schema.sql is not on the classpath");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            RunScript.execute(connection, reader);
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private static <T> T run(Work<T> work) {
        Connection current = TX.currentConnection();
        try {
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = openConnection()) {
                return work.run(connection);
            }
        } catch (SQLTimeoutException e) {
            throw new KDException(e, BosErrorCode.sQLRWTimeOut, e.getMessage());
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(IF_NOT_EXISTS.matcher(sql).replaceFirst("CREATE $1 IF NOT EXISTS "));
        try {
            int seconds = QueryTimeout.currentSeconds();
            if (seconds > 0) {
                statement.setQueryTimeout(seconds);
            }
            bind(statement, params);
            return statement;
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, toJdbc(params[i]));
        }
    }

    private static Object toJdbc(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Character) {
            return value.toString();
        } else if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)
                && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return DataType.StringType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.ObjectType;
        }
    }

    private static Object read(ResultSet rs, int column, DataType type) throws SQLException {
        if (type == DataType.StringType) {
            return rs.getString(column);
        } else if (type == DataType.DateType) {
            return rs.getDate(column);
        } else if (type == DataType.TimestampType) {
            return rs.getTimestamp(column);
        }
        Object value = rs.getObject(column);
        if (value == null) {
            return null;
        } else if (type == DataType.LongType) {
            return ((Number) value).longValue();
        } else if (type == DataType.IntegerType) {
            return ((Number) value).intValue();
        } else if (type == DataType.DoubleType) {
            return ((Number) value).doubleValue();
        } else if (type == DataType.BigDecimalType && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }
}
