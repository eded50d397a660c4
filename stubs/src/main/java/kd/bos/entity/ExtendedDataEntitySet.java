// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The bills of an operation, by entity. */
public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byEntity = new LinkedHashMap<>();

    /** Host side: adds a bill under its entity's name. */
    public void add(String entityKey, ExtendedDataEntity dataEntity) {
        byEntity.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(dataEntity);
    }

    /** The bills by entity name. */
    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return byEntity;
    }

    /** The bills of that entity (none when there are none). */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byEntity.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
