// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/** Reads a map (parsed JSON) as an instance of the first type's Java class, through fastjson. */
public class DcJsonSerializer {
    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object dataEntity) {
        return JSON.parseObject(JSON.toJSONString(map), ((DataEntityType) types.get(0)).getBeanClass());
    }
}
