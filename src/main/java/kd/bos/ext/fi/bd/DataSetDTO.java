/*
 * Turns an algo DataSet into a Base64 string and back so it can travel inside a serializable
 * object. The layout is a Java-serialized RowMeta, then the row count as an int, then each row
 * written by the RowSerde built for that meta. Deserialization reads the same pieces in the same
 * order. create either serializes a live DataSet or wraps an existing string. getDataSet rebuilds
 * a new DataSet from the stored string on every call.
 */
package kd.bos.ext.fi.bd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.algo.serde.RowSerde;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * DataSet序列化模型。
 */
public class DataSetDTO implements Serializable {

    private static final long serialVersionUID = -7191747055529047890L;

    private static final Log LOG = LogFactory.getLog(DataSetDTO.class);

    /**
     * DataSet存储String。
     */
    private String serializedDataSetStr;

    public String getSerializedDataSetStr() {
        return serializedDataSetStr;
    }

    public void setSerializedDataSetStr(String serializedDataSetStr) {
        this.serializedDataSetStr = serializedDataSetStr;
    }

    /**
     * The rows of ds are read through forEachRemaining during this call, and only the resulting
     * string is kept.
     */
    public static DataSetDTO create(DataSet ds) {
        DataSetDTO dto = new DataSetDTO();
        dto.setSerializedDataSetStr(serializeDataSetToString(ds));
        return dto;
    }

    public static DataSetDTO create(String serializedDataSetStr) {
        DataSetDTO dto = new DataSetDTO();
        dto.setSerializedDataSetStr(serializedDataSetStr);
        return dto;
    }

    /**
     * Each call decodes the string afresh and returns a new DataSet. A null string ends in
     * KDBizException from deserializeStringToDataSet.
     */
    public DataSet getDataSet() {
        return deserializeStringToDataSet(serializedDataSetStr);
    }

    public static String serializeDataSetToString(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        RowSerde serde = RowSerde.Factory.get(meta);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            try (DataOutputStream dos = new DataOutputStream(baos)) {
                // 先写入元数据和行数，再逐行写入数据
                ObjectOutputStream oos = new ObjectOutputStream(dos);
                // The ObjectOutputStream wraps dos, so the meta object and the row count land in
                // the same byte buffer ahead of the rows.
                oos.writeObject(meta);
                int rowCount = 0;
                // With no fields there is no column to count on, so the row count stays 0 and the
                // reader builds an empty DataSet.
                if (meta.getFields().length > 0) {
                    // The reader loops exactly this many times, so the count must match the rows
                    // written below.
                    rowCount = ds.count(meta.getFieldName(0), false);
                }
                oos.writeInt(rowCount);
                // Flushing the object stream before rows go through dos keeps its buffered header
                // bytes ahead of the row bytes.
                oos.flush();
                ds.forEachRemaining(r -> {
                    serde.write(meta, r, dos);
                });
                dos.flush();
                // Taken after dos.flush so every row is already in the buffer; Base64 lets the
                // binary be held in a String.
                byte[] binaryData = baos.toByteArray();
                return Base64.getEncoder().encodeToString(binaryData);
            }
        } catch (IOException e) {
            // Only IOException is caught here; the cause is logged and callers see a generic
            // KDBizException.
            LOG.error(e);
            throw new KDBizException("Serialization Exception.");
        }
    }

    public static DataSet deserializeStringToDataSet(String base64String) {
        try {
            // A null or invalid Base64 input throws here and is turned into KDBizException by the
            // catch below.
            byte[] bytes = Base64.getDecoder().decode(base64String);
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    DataInputStream dis = new DataInputStream(bais);
                    ObjectInputStream ois = new ObjectInputStream(dis)) {
                // ObjectInputStream reads the stream header written by ObjectOutputStream on the
                // serializing side, then the meta and the count in the order they were written.
                RowMeta rowMeta = (RowMeta) ois.readObject();
                int rowCount = ois.readInt();
                RowSerde serde = RowSerde.Factory.get(rowMeta);
                DataSetBuilder dataSetBuilder = Algo.create("deserializeStringToDataSet").createDataSetBuilder(rowMeta);
                // Exactly rowCount rows are read, matching the count written during serialization.
                for (int i = 0; i < rowCount; i++) {
                    dataSetBuilder.append(serde.read(rowMeta, dis));
                }
                return dataSetBuilder.build();
            }
        } catch (Exception e) {
            LOG.error(e);
            // Any failure, including ClassNotFoundException or a failed cast of the meta, is
            // logged and ends as this generic exception.
            throw new KDBizException("Deserialization Exception.");
        }
    }
}
