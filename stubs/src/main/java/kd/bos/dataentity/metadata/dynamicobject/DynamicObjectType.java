// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * A dynamic entity type: named properties in order; the property named id is the primary key.
 * Properties are found by name without regard to case, as the ORM finds fields.
 */
public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    protected String alias;
    protected LocaleString displayName;
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** Host side: adds a property at the next ordinal; an entry's row type gets this type as parent. */
    public void addProperty(DynamicProperty property) {
        property.ordinal = properties.size();
        property.parent = this;
        properties.add(property);
        byName.put(key(property.getName()), property);
        if (property instanceof DynamicCollectionProperty) {
            ((DynamicCollectionProperty) property).getItemType().parent = this;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table name; the type name where none was given. */
    public String getAlias() {
        return alias == null ? name : alias;
    }

    /** The caption; the type name where none was given. */
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, or null. */
    public DynamicProperty getProperty(String name) {
        return byName.get(key(name));
    }

    /** The property of that name, or null. */
    @Override
    public DynamicProperty findProperty(String name) {
        return byName.get(key(name));
    }

    private static String key(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return byName.get("id");
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
