// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of a dynamic entity type; its ordinal is its place in the type's property list. */
public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Class<?> propertyType;
    private String alias;
    private LocaleString displayName;
    int ordinal = -1;
    DynamicObjectType parent;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The column name; the property name where none was given. */
    @Override
    public String getAlias() {
        return alias == null ? name : alias;
    }

    /** Host side: sets the column name. */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The caption; the property name where none was given. */
    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    /** Host side: sets the caption. */
    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
