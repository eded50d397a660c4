// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/** JSON text of Java objects (bean properties), through fastjson, and back. */
public class DataEntitySerializer {
    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        return JSON.toJSONString(dataEntity);
    }

    /** Reads the text as an instance of the type's Java class (a type from OrmUtils.getDataEntityType). */
    public static Object deSerializerFromString(String text, IDataEntityType type) {
        if (!(type instanceof DataEntityType)) {
            throw new IllegalArgumentException("Only Java class types can be read here, not " + type);
        }
        return JSON.parseObject(text, ((DataEntityType) type).getBeanClass());
    }
}
