// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.exception.KDBizException;

/**
 * The entity types of the host's metadata, made from the metadata JSON that kd.bos.orm.DataStore
 * describes. An entity with no metadata is unknown: asking for it throws.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = name == null ? null : TYPES.get(name);
        if (type == null) {
            throw new KDBizException("No metadata for entity " + name);
        }
        return type;
    }

    /** The entity's operations, each a map with key, type, name, parameter, service, rules, validators and tasks as in the metadata. */
    public static List<Map<String, Object>> getDataEntityOperate(String name) {
        return getDataEntityType(name).operations;
    }

    /** The entity's operation of that key, or null. */
    public static Map<String, Object> getDataEntityOperate(String name, String key) {
        for (Map<String, Object> operation : getDataEntityOperate(name)) {
            if (key.equals(operation.get("key"))) {
                return operation;
            }
        }
        return null;
    }

    /** Host side (through DataStore.load): makes the entity's type from its metadata JSON, replacing any earlier one. */
    public static MainEntityType define(String name, JSONObject meta) {
        JSONObject fields = meta.getJSONObject("fields");
        if (fields == null) {
            fields = new JSONObject();
        }
        boolean basedata = "basedata".equals(meta.getString("kind"));
        BillEntityType type = basedata ? new BasedataEntityType(name) : new BillEntityType(name);
        type.setAlias(meta.getString("table"));
        type.setDisplayName(localeString(meta.get("name")));
        type.setDBRouteKey(meta.getString("dbRoute"));
        type.setAppId(meta.getString("app"));
        type.setMainOrg(meta.getString("mainOrg"));
        String defaultBillNo = basedata ? "number" : "billno";
        String billNo = meta.getString("billNo");
        type.setBillNo(billNo != null ? billNo : fields.containsKey(defaultBillNo) ? defaultBillNo : null);
        JSONArray operations = meta.getJSONArray("operations");
        if (operations != null) {
            for (int i = 0; i < operations.size(); i++) {
                JSONObject operation = operations.getJSONObject(i);
                if (operation.get("name") instanceof Map) {
                    // the host gives an operation's name as a LinkedHashMap of language to text
                    operation.put("name", new java.util.LinkedHashMap<>(operation.getJSONObject("name")));
                }
                type.operations.add(operation);
            }
        }
        addFields(type, fields, type.getMainOrg(), false);
        TYPES.put(name, type);
        return type;
    }

    /** Host side (through DataStore.reset): forgets all metadata. */
    public static void clear() {
        TYPES.clear();
    }

    private static void addFields(EntityType type, JSONObject fields, String mainOrg, boolean entry) {
        if (!fields.containsKey("id")) {
            type.addProperty(new DynamicProperty("id", Long.class));
        }
        if (entry && !fields.containsKey("seq")) {
            type.addProperty(new DynamicProperty("seq", Integer.class));
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            type.addProperty(property(type.getName(), field.getKey(), field.getValue(), mainOrg));
        }
    }

    private static DynamicProperty property(String entity, String name, Object def, String mainOrg) {
        if (def instanceof String) {
            return simple(entity, name, (String) def, null);
        }
        if (!(def instanceof JSONObject)) {
            throw new IllegalArgumentException("Field " + entity + "." + name + ": expected a type name or an object, got " + def);
        }
        JSONObject o = (JSONObject) def;
        DynamicProperty property;
        if (o.containsKey("ref")) {
            String ref = o.getString("ref");
            property = name.equals(mainOrg) ? new MainOrgProp(name, ref) : new BasedataProp(name, ref);
        } else if (o.containsKey("entry")) {
            EntityType itemType = new EntityType(name);
            itemType.setAlias(o.getString("table"));
            addFields(itemType, o.getJSONObject("entry"), null, true);
            property = new EntryProp(name, itemType);
        } else if (o.containsKey("type")) {
            property = simple(entity, name, o.getString("type"), o.getJSONObject("items"));
        } else if (o.containsKey("property")) {
            try {
                property = (DynamicProperty) Class.forName(o.getString("property")).getConstructor(String.class).newInstance(name);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Field " + entity + "." + name + ": cannot make " + o.getString("property"), e);
            }
        } else {
            throw new IllegalArgumentException("Field " + entity + "." + name + ": needs type, ref, entry or property: " + def);
        }
        if (o.containsKey("alias")) {
            property.setAlias(o.getString("alias"));
        }
        if (o.containsKey("name")) {
            property.setDisplayName(localeString(o.get("name")));
        }
        return property;
    }

    private static DynamicProperty simple(String entity, String name, String typeName, JSONObject items) {
        switch (typeName) {
            case "long":
                return new DynamicProperty(name, Long.class);
            case "int":
                return new DynamicProperty(name, Integer.class);
            case "decimal":
                return new DynamicProperty(name, BigDecimal.class);
            case "string":
                return new DynamicProperty(name, String.class);
            case "multilang":
                return new DynamicProperty(name, LocaleString.class);
            case "boolean":
                return new DynamicProperty(name, Boolean.class);
            case "date":
                return new DynamicProperty(name, Date.class);
            case "combo":
                List<ValueMapItem> comboItems = new ArrayList<>();
                if (items != null) {
                    for (Map.Entry<String, Object> item : items.entrySet()) {
                        comboItems.add(new ValueMapItem(item.getKey(), localeString(item.getValue())));
                    }
                }
                return new ComboProp(name, comboItems);
            default:
                throw new IllegalArgumentException("Field " + entity + "." + name + ": unknown type " + typeName
                        + " (long, int, decimal, string, multilang, boolean, date, combo)");
        }
    }

    private static LocaleString localeString(Object text) {
        if (text == null) {
            return null;
        }
        if (text instanceof Map) {
            LocaleString result = new LocaleString();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) text).entrySet()) {
                result.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            return result;
        }
        return new LocaleString(text.toString());
    }
}
