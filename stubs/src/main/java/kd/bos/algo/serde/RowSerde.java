// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo.serde;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Writes and reads the values of a row, field by field, each as a tag byte and its value. Values of
 * other types than those with a tag of their own are Java-serialized.
 */
public class RowSerde {
    private static final byte NULL = 0;
    private static final byte STRING = 1;
    private static final byte LONG = 2;
    private static final byte INTEGER = 3;
    private static final byte BIG_DECIMAL = 4;
    private static final byte DOUBLE = 5;
    private static final byte BOOLEAN = 6;
    private static final byte TIMESTAMP = 7;
    private static final byte SQL_DATE = 8;
    private static final byte DATE = 9;
    private static final byte SERIALIZED = 10;

    public static class Factory {
        public static RowSerde get(RowMeta meta) {
            return new RowSerde();
        }
    }

    private RowSerde() {
    }

    public void write(RowMeta meta, Row row, DataOutput out) {
        try {
            for (int i = 0; i < meta.getFields().length; i++) {
                writeValue(row.get(meta.getFieldName(i)), out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Object[] read(RowMeta meta, DataInput in) {
        try {
            Object[] values = new Object[meta.getFields().length];
            for (int i = 0; i < values.length; i++) {
                values[i] = readValue(in);
            }
            return values;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeValue(Object value, DataOutput out) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            writeBytes(((String) value).getBytes(StandardCharsets.UTF_8), out);
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt((Integer) value);
        } else if (value instanceof BigDecimal) {
            out.writeByte(BIG_DECIMAL);
            writeBytes(value.toString().getBytes(StandardCharsets.UTF_8), out);
        } else if (value instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Timestamp) {
            out.writeByte(TIMESTAMP);
            out.writeLong(((Timestamp) value).getTime());
            out.writeInt(((Timestamp) value).getNanos());
        } else if (value instanceof java.sql.Date) {
            out.writeByte(SQL_DATE);
            out.writeLong(((Date) value).getTime());
        } else if (value.getClass() == Date.class) {
            out.writeByte(DATE);
            out.writeLong(((Date) value).getTime());
        } else {
            out.writeByte(SERIALIZED);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
                objects.writeObject(value);
            }
            writeBytes(bytes.toByteArray(), out);
        }
    }

    private static Object readValue(DataInput in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case STRING:
                return new String(readBytes(in), StandardCharsets.UTF_8);
            case LONG:
                return in.readLong();
            case INTEGER:
                return in.readInt();
            case BIG_DECIMAL:
                return new BigDecimal(new String(readBytes(in), StandardCharsets.UTF_8));
            case DOUBLE:
                return in.readDouble();
            case BOOLEAN:
                return in.readBoolean();
            case TIMESTAMP:
                Timestamp timestamp = new Timestamp(in.readLong());
                timestamp.setNanos(in.readInt());
                return timestamp;
            case SQL_DATE:
                return new java.sql.Date(in.readLong());
            case DATE:
                return new Date(in.readLong());
            case SERIALIZED:
                try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(readBytes(in)))) {
                    return objects.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            default:
                throw new IOException("Unknown value tag " + tag);
        }
    }

    private static void writeBytes(byte[] bytes, DataOutput out) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBytes(DataInput in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }
}
