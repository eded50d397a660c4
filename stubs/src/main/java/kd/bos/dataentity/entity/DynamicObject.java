// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.DataStore;

/**
 * An entity: one value per property of its type. A property may be named by a path: {@code org.number}
 * reads through the referenced entity, and {@code org_id} is the id of the reference. A reference
 * set by id is looked up in the store when it is first read; one whose row is not there reads as an
 * entity that has only its id. Setting a value converts it to the property's type where it can
 * (numbers, numeric text, 1/0 for booleans, yyyy-MM-dd[ HH:mm:ss] text for dates). Each set that
 * changes a value marks the property changed; a save makes those marks getLastDirty().
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Object[] values;
    private final BitSet dirty = new BitSet();
    private BitSet lastDirty = new BitSet();

    /** Every property starts at its type's default: 0, false, "" or an empty collection; else null. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (IDataEntityProperty property : type.getProperties()) {
            values[property.getOrdinal()] = defaultValue((DynamicProperty) property);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return get(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            throw new IllegalArgumentException("Property path " + name + " of " + type.getName()
                    + " goes through a collection; read it row by row");
        }
        BasedataProp reference = referenceOfId(name);
        if (reference != null) {
            Object value = values[reference.getOrdinal()];
            if (value instanceof Ref) {
                return ((Ref) value).id;
            }
            return value == null ? null : ((DynamicObject) value).getPkValue();
        }
        throw noProperty(name);
    }

    public Object get(IDataEntityProperty property) {
        int ordinal = property.getOrdinal();
        Object value = values[ordinal];
        if (value instanceof Ref) {
            value = DataStore.resolve(((BasedataProp) property).getBaseEntityId(), ((Ref) value).id);
            values[ordinal] = value;
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            set(property, value);
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (!(head instanceof DynamicObject)) {
                throw new IllegalArgumentException("Cannot set " + name + " of " + type.getName() + ": "
                        + name.substring(0, dot) + " is " + (head == null ? "empty" : "a collection"));
            }
            ((DynamicObject) head).set(name.substring(dot + 1), value);
            return;
        }
        BasedataProp reference = referenceOfId(name);
        if (reference == null) {
            throw noProperty(name);
        }
        set(reference, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        int ordinal = property.getOrdinal();
        Object converted;
        if (property instanceof BasedataProp) {
            converted = isEmptyId(value) ? null : value instanceof DynamicObject ? value : new Ref(value);
        } else if (property instanceof DynamicCollectionProperty) {
            converted = value == null ? defaultValue((DynamicProperty) property) : value;
        } else {
            converted = convert(value, property.getPropertyType());
        }
        Object old = values[ordinal];
        values[ordinal] = converted;
        if (!sameValue(old, converted)) {
            dirty.set(ordinal);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return value.toString();
        }
        throw wrongType(name, value, "String");
    }

    public long getLong(String name) {
        Number value = number(name, get(name));
        return value == null ? 0L : value.longValue();
    }

    public int getInt(String name) {
        Number value = number(name, get(name));
        return value == null ? 0 : value.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(number(name, value).toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        Boolean b = toBoolean(value);
        if (value != null && b == null) {
            throw wrongType(name, value, "boolean");
        }
        return b != null && b;
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        throw wrongType(name, value, "Date");
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        throw wrongType(name, value, "DynamicObject");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        throw wrongType(name, value, "DynamicObjectCollection");
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        if (value instanceof String) {
            return new LocaleString((String) value);
        }
        throw wrongType(name, value, "LocaleString");
    }

    /** The properties that the last save found changed, by ordinal. */
    public BitSet getLastDirty() {
        return lastDirty;
    }

    /** Host side: the properties changed since the last load or save become getLastDirty(), as a save does. */
    public void acceptChanges() {
        lastDirty = (BitSet) dirty.clone();
        dirty.clear();
    }

    /** Host side: marks no property changed, as right after a load. */
    public void resetChanges() {
        lastDirty = new BitSet();
        dirty.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = values[property.getOrdinal()];
            if (sb.charAt(sb.length() - 1) != '{') {
                sb.append(", ");
            }
            sb.append(property.getName()).append('=');
            if (value instanceof Ref) {
                sb.append(((Ref) value).id);
            } else if (value instanceof DynamicObject) {
                sb.append(((DynamicObject) value).getPkValue());
            } else {
                sb.append(value);
            }
        }
        return sb.append('}').toString();
    }

    private BasedataProp referenceOfId(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty property = type.getProperty(name.substring(0, name.length() - 3));
            if (property instanceof BasedataProp) {
                return (BasedataProp) property;
            }
        }
        return null;
    }

    private IllegalArgumentException noProperty(String name) {
        return new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    private ClassCastException wrongType(String name, Object value, String wanted) {
        return new ClassCastException("Property " + name + " of " + type.getName() + " holds "
                + value.getClass().getName() + " (" + value + "), not " + wanted);
    }

    private Number number(String name, Object value) {
        if (value == null || value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException e) {
                throw wrongType(name, value, "number");
            }
        }
        throw wrongType(name, value, "number");
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Ref && b instanceof Ref) {
            return Objects.equals(((Ref) a).id, ((Ref) b).id);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && new BigDecimal(id.toString()).signum() == 0);
    }

    private static Object defaultValue(DynamicProperty property) {
        if (property instanceof DynamicCollectionProperty) {
            return new DynamicObjectCollection(((DynamicCollectionProperty) property).getItemType());
        }
        if (property instanceof BasedataProp) {
            return null;
        }
        Class<?> cls = property.getPropertyType();
        if (cls == Long.class) {
            return 0L;
        } else if (cls == Integer.class) {
            return 0;
        } else if (cls == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (cls == Boolean.class) {
            return Boolean.FALSE;
        } else if (cls == String.class) {
            return "";
        }
        return null;
    }

    private static Object convert(Object value, Class<?> cls) {
        if (value == null || cls == null || cls.isInstance(value)) {
            return value;
        }
        try {
            if (cls == Long.class) {
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                } else if (value instanceof String && !((String) value).trim().isEmpty()) {
                    return new BigDecimal(((String) value).trim()).longValueExact();
                }
            } else if (cls == Integer.class) {
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                } else if (value instanceof String && !((String) value).trim().isEmpty()) {
                    return new BigDecimal(((String) value).trim()).intValueExact();
                }
            } else if (cls == BigDecimal.class) {
                if (value instanceof Number || (value instanceof String && !((String) value).trim().isEmpty())) {
                    return new BigDecimal(value.toString().trim());
                }
            } else if (cls == Boolean.class) {
                Boolean b = toBoolean(value);
                if (b != null) {
                    return b;
                }
            } else if (cls == String.class) {
                if (value instanceof Character || value instanceof Number || value instanceof Boolean) {
                    return value.toString();
                } else if (value instanceof LocaleString) {
                    return ((LocaleString) value).getLocaleValue();
                }
            } else if (cls == Date.class) {
                if (value instanceof String) {
                    String s = ((String) value).trim();
                    return new SimpleDateFormat(s.length() <= 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse(s);
                } else if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
            } else if (cls == LocaleString.class) {
                if (value instanceof String) {
                    return new LocaleString((String) value);
                } else if (value instanceof Map) {
                    LocaleString text = new LocaleString();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                        text.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                    }
                    return text;
                }
            }
        } catch (ArithmeticException | NumberFormatException | ParseException e) {
            return value;
        }
        return value;
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String || value instanceof Character) {
            String s = value.toString().trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("0".equals(s) || "false".equalsIgnoreCase(s) || s.isEmpty()) {
                return false;
            }
        }
        return null;
    }

    /** A reference known by id only, until it is first read. */
    private static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Object id;

        Ref(Object id) {
            this.id = id;
        }
    }
}
