// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

/**
 * Entities as JSON text: an array with one object per entity, its fields by name. A reference is
 * its id, an entry an array of row objects, a date yyyy-MM-dd HH:mm:ss text, multilingual text a
 * language map.
 */
public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        List<Object> array = new ArrayList<>();
        for (Object dataEntity : dataEntities) {
            array.add(dataEntity == null ? null : toJson((DynamicObject) dataEntity));
        }
        return JSON.toJSONString(array, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
    }

    private static Map<String, Object> toJson(DynamicObject object) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) object.get(property)) {
                    rows.add(toJson(row));
                }
                json.put(name, rows);
            } else if (property instanceof BasedataProp) {
                json.put(name, object.get(name + "_id"));
            } else {
                json.put(name, object.get(property));
            }
        }
        return json;
    }
}
