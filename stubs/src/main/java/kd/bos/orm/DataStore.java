// Stand-in of the host platform: only what this project calls, written from its callers.
// Not a host type: the stand-in's own in-memory store of all entity rows.
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.MappedField;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's store: the rows of every entity, in memory, one store for everything. Loads,
 * queries and saves of the service helpers and ORM all read and write here, and each gives or
 * keeps copies, never the caller's objects.
 *
 * <p>The host feeds it with {@link #load(JSONObject, JSONObject)}: metadata, then rows.
 * <pre>
 * entities: {"bd_accountview": {
 *     "kind": "bill" | "basedata",      (default bill; basedata types are also BillEntityTypes)
 *     "name": "Account" | {"zh_CN": "..."},   (caption)
 *     "table": "t_bd_account", "dbRoute": "gl", "app": "bd",
 *     "billNo": "number",               (default: billno for a bill, number for basedata, when declared)
 *     "mainOrg": "createorg",           (a ref field; it becomes a MainOrgProp)
 *     "operations": [{"key": "audit", "type": "audit", "name": {"zh_CN": "..."}, "parameter": {...},
 *                     "service": "a.b.AuditService",  (an EntityOperateService; default: EntityOperateService)
 *                     "rules": ["a.b.SomeOpBizRuleAction"], "validators": ["a.b.SomeValidator"],
 *                     "tasks": ["a.b.SomeOperationTask"],     (class names; see EntityOperateService)
 *                     "formOperate": "a.b.SomeFormOperate"}],  (the form operation its toolbar button runs)
 *     "fields": {
 *         "number": "string",           (long, int, decimal, string, multilang, boolean, date, combo)
 *         "status": {"type": "combo", "items": {"A": "Saved", "C": "Audited"}},
 *         "amount": {"type": "decimal", "alias": "famount", "name": "Amount"},
 *         "createorg": {"ref": "bos_org"},
 *         "entryentity": {"entry": {"qty": "decimal", "material": {"ref": "bd_material"}},
 *                         "table": "t_bd_accountentry"},   (an entry's own table, optional)
 *         "bookdate": {"property": "a.b.BookdateProp"}}}}   (a field property class, made with (String name))
 * </pre>
 * Every entity and entry gets an {@code id} field (long) unless it declares one (e.g. "id": "string"),
 * and every entry a {@code seq} field (int). Rows give field values by name:
 * <pre>
 * data: {"bd_accountview": [{"id": 1, "number": "1001", "name": {"zh_CN": "Cash"}, "createorg": 100,
 *                            "date": "2024-01-31", "entryentity": [{"qty": 2}]}]}
 * </pre>
 * A field a row leaves out takes its type's default: 0, false, "" for text and combo, an empty
 * entry; null for date, multilang and ref fields (give null to have null).
 * A ref field's value is the referenced row's id; the referenced entity is read when the field is.
 * A referenced row that is not in the store reads as an entity that has only its id. Dates are
 * yyyy-MM-dd or yyyy-MM-dd HH:mm:ss text; multilang text is a string or a language map. Rows
 * without an id get one (new ids count up from 1000000, above every id in the store), and entry
 * rows without a seq get their place (1, 2, ...). An entity that has rows but no metadata is
 * defined from its rows: whole numbers are long, other numbers decimal, yyyy-MM-dd[ HH:mm:ss] text
 * date, other text string, true/false boolean, an object multilang, a list of objects an entry; a
 * ref cannot be told from a long there.
 *
 * <p>An entity (or entry) whose "table" the database has (schema.sql) is kept there too, so that SQL
 * on the table and the store see one row: a save writes each field to the column of its alias, or
 * of "f" + its name where it has none (the key is fid, an entry's fentryid, and an entry table's fid
 * its header's id), and every read first takes those columns back into the stored rows; a row of
 * the entity's table that the store lacks becomes an entity there (its other fields at their
 * defaults). Rows given in "data" are not written to the table: give such an entity's rows in "sql".
 *
 * <p>Some entities hold what other host services answer from: host_permission {user, app, entity,
 * permitem, org}, host_appparam {app, org, key, value}, host_orgtree {org, parent} (org 0: every
 * org; parent 0: the root) and host_app {id (text), number}; see PermissionServiceHelper,
 * SystemParamServiceHelper, OrgUnitServiceHelper, BizAppServiceHelp. host_exrate {table, src, dest,
 * date, rate, indirect} holds exchange rates; see BaseDataServiceHelper.
 *
 * <p>Filters are evaluated with QFilter.test. A query gives flat rows: a path through an entry
 * gives one row per entry row (a header with no entry rows gives one row with empty entry
 * values), and a ref field gives the referenced id. A load, exists or primary key query gives
 * whole entities: a filter on an entry field holds when any entry row satisfies it.
 */
public final class DataStore {
    private static final long FIRST_ID = 1_000_000L;
    private static final Pattern DATE_TEXT = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final Pattern SELECT_ITEM = Pattern.compile("(\\S+)(?:\\s+as)?\\s+(\\S+)", Pattern.CASE_INSENSITIVE);

    private static final DBRoute SQL_ROUTE = DBRoute.of("sys");
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, BillEntityType> UNKNOWN_TYPES = new HashMap<>();
    private static long nextId = FIRST_ID;

    private DataStore() {
    }

    /**
     * Host side: defines the entities of {@code entities} (metadata) and adds the rows of
     * {@code data}; either may be null. The format is in the class comment.
     */
    public static synchronized void load(JSONObject entities, JSONObject data) {
        if (entities != null) {
            for (String name : entities.keySet()) {
                JSONObject meta = entities.getJSONObject(name);
                EntityMetadataCache.define(name, meta);
            }
        }
        if (data == null) {
            return;
        }
        List<DynamicObject> filled = new ArrayList<>();
        for (String name : data.keySet()) {
            JSONArray rows = data.getJSONArray(name);
            if (typeOrNull(name) == null) {
                JSONObject meta = new JSONObject();
                meta.put("fields", inferFields(rows));
                EntityMetadataCache.define(name, meta);
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(name);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = new DynamicObject(type);
                fill(row, rows.getJSONObject(i));
                raiseNextId(row);
                filled.add(row);
            }
        }
        for (DynamicObject row : filled) {
            store(row, (MainEntityType) row.getDataEntityType(), true);
        }
    }

    /** Host side: empties the store and forgets all metadata and cached entries. */
    public static synchronized void reset() {
        TABLES.clear();
        UNKNOWN_TYPES.clear();
        nextId = FIRST_ID;
        EntityMetadataCache.clear();
        DataEntityCacheManager.clearAll();
    }

    /**
     * The rows of those ids as instances of the Java class, each property set from the field its
     * MappedField names, else from the field of the same name (ignoring case): a ref field gives its
     * id, multilang text its current text, an entry a list of maps.
     */
    public static synchronized List<Object> loadBeans(Class<?> cls, MainEntityType type, Object[] ids) {
        List<Object> result = new ArrayList<>();
        for (DynamicObject row : load(type, ids)) {
            JSONObject json = toJson(row);
            for (java.lang.reflect.Field property : cls.getDeclaredFields()) {
                MappedField field = property.getAnnotation(MappedField.class);
                if (field != null) {
                    json.put(property.getName(), json.remove(field.value()));
                }
            }
            result.add(json.toJavaObject(cls));
        }
        return result;
    }

    /** A new id, above every id in the store. */
    public static synchronized long newId() {
        return nextId++;
    }

    /** A copy of the entity's row of that id; an entity that has only the id where there is none. */
    public static synchronized DynamicObject resolve(String entity, Object id) {
        DynamicObjectType type = refType(entity, id);
        DynamicObject stored = table(entity).get(key(type, id));
        return stored != null ? copy(stored, type) : stub(type, id);
    }

    /** Copies of the rows that satisfy all the filters, in store order (or by orderBy); top <= 0 means all. */
    public static synchronized List<DynamicObject> load(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : select(type, filters, orderBy, top)) {
            result.add(copy(row, type));
        }
        return result;
    }

    /** Copies of the rows of those ids, in the order of the ids; missing ids are left out. */
    public static synchronized List<DynamicObject> load(MainEntityType type, Object[] ids) {
        List<DynamicObject> result = new ArrayList<>();
        readTables(type);
        Map<Object, DynamicObject> table = table(type.getName());
        for (Object id : ids) {
            DynamicObject row = table.get(key(type, id));
            if (row != null) {
                result.add(copy(row, type));
            }
        }
        return result;
    }

    /** The primary keys of the rows that satisfy all the filters. */
    public static synchronized List<Object> queryPrimaryKeys(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        List<Object> result = new ArrayList<>();
        for (DynamicObject row : select(type, filters, orderBy, top)) {
            result.add(row.getPkValue());
        }
        return result;
    }

    /** Flat rows whose properties are the selected fields (or their aliases). */
    public static synchronized DynamicObjectCollection query(MainEntityType type, String fields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> items = selectItems(fields);
        List<Object[]> rows = flatRows(type, items, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (String[] item : items) {
            rowType.addProperty(new DynamicProperty(item[1], valueClass(type, item[0])));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Object[] values : rows) {
            DynamicObject row = result.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(items.get(i)[1], values[i]);
            }
            row.resetChanges();
        }
        return result;
    }

    /** The flat rows of {@link #query} as a data set. */
    public static synchronized DataSet queryDataSet(String algoKey, MainEntityType type, String fields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> items = selectItems(fields);
        List<Object[]> rows = flatRows(type, items, filters, orderBy, top);
        Field[] columns = new Field[items.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new Field(items.get(i)[1], dataType(valueClass(type, items.get(i)[0])));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(columns));
        for (Object[] values : rows) {
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * Stores copies of the entities, giving ids to those (and their entry rows) that have none; an
     * entity whose row is not there is added only when insert is set. Each saved entity's changes
     * become its getLastDirty().
     */
    public static synchronized void save(DynamicObject[] objects, boolean insert) {
        for (DynamicObject object : objects) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(object.getDataEntityType().getName());
            if (object.getDataEntityType() != type) {
                throw new IllegalArgumentException("Not an entity of " + type.getName() + " as its metadata defines it "
                        + "(a query row, or made before the metadata was loaded again): " + object);
            }
            Object id = object.getPkValue();
            if (!insert && (isEmptyId(id) || !table(type.getName()).containsKey(key(type, id)))) {
                continue;
            }
            store(object, type, false);
            acceptChanges(object);
        }
    }

    /** Removes the entities that satisfy all the filters (from their tables too); gives how many. */
    public static synchronized int delete(MainEntityType type, QFilter[] filters) {
        List<DynamicObject> rows = select(type, filters, null, -1);
        for (DynamicObject row : rows) {
            table(type.getName()).remove(key(type, row.getPkValue()));
            deleteFromTables(row, type);
        }
        return rows.size();
    }

    private static void acceptChanges(DynamicObject object) {
        object.acceptChanges();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) object.get(property)) {
                    acceptChanges(row);
                }
            }
        }
    }

    /** Gives ids and seqs where missing, then keeps the object (loaded) or a copy of it (saved). */
    private static void store(DynamicObject object, MainEntityType type, boolean loaded) {
        raiseNextId(object);
        assignIds(object);
        Object id = object.getPkValue();
        if (!loaded) {
            writeTables(object, type, null);
        }
        table(type.getName()).put(key(type, id), loaded ? object : copy(object, type));
        if (loaded) {
            object.resetChanges();
        }
    }

    /** Makes newId() give ids above the entity's and its entry rows' ids. */
    private static void raiseNextId(DynamicObject object) {
        Object id = object.getPkValue();
        if (id instanceof Number) {
            nextId = Math.max(nextId, ((Number) id).longValue() + 1);
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) object.get(property)) {
                    raiseNextId(row);
                }
            }
        }
    }

    private static void assignIds(DynamicObject object) {
        DynamicProperty pk = object.getDataEntityType().getPrimaryKey();
        if (pk != null) {
            Object id = object.get(pk);
            if (isEmptyId(id)) {
                long newId = nextId++;
                object.set(pk, pk.getPropertyType() == String.class ? String.valueOf(newId) : newId);
            }
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) object.get(property);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    assignIds(row);
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                }
            }
        }
    }

    /** The stored row itself (not to be handed out), or a new entity that has only the id. */
    private static DynamicObject storedOrStub(String entity, DynamicObjectType type, Object id) {
        DynamicObject stored = table(entity).get(key(type, id));
        return stored != null ? stored : stub(type, id);
    }

    private static DynamicObject stub(DynamicObjectType type, Object id) {
        DynamicObject stub = new DynamicObject(type);
        stub.set(type.getPrimaryKey(), id);
        stub.resetChanges();
        return stub;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The columns (lower case) of the type's table, or null when its metadata names no table the database has. */
    private static Set<String> columns(DynamicObjectType type) {
        String table = type.getAlias();
        if (table.equals(type.getName()) || !DB.exitsTable(SQL_ROUTE, table)) {
            return null;
        }
        return DB.query(SQL_ROUTE, "select * from " + table + " where 1 = 0", null, rs -> {
            Set<String> names = new LinkedHashSet<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                names.add(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
            return names;
        });
    }

    /** The column of the property: the key fid (an entry's fentryid), else its alias, else "f" + its name. */
    private static String column(DynamicObjectType type, IDataEntityProperty property) {
        if (property == type.getPrimaryKey()) {
            return type instanceof MainEntityType ? "fid" : "fentryid";
        }
        String alias = property.getAlias();
        return (alias.equals(property.getName()) ? "f" + alias : alias).toLowerCase(Locale.ROOT);
    }

    /** Writes the object's fields (then its entry rows') to the columns of their tables, where they have one. */
    private static void writeTables(DynamicObject object, DynamicObjectType type, Object headerId) {
        Set<String> columns = columns(type);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) object.get(property)) {
                    writeTables(row, ((DynamicCollectionProperty) property).getItemType(), object.getPkValue());
                }
            } else if (columns != null && columns.contains(column(type, property))) {
                Object value = property instanceof BasedataProp ? object.get(property.getName() + "_id") : object.get(property);
                names.add(column(type, property));
                values.add(value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
            }
        }
        if (columns == null) {
            return;
        }
        if (headerId != null && columns.contains("fid")) {
            names.add("fid");
            values.add(headerId);
        }
        String key = column(type, type.getPrimaryKey());
        List<Object> updateValues = new ArrayList<>(values);
        updateValues.add(object.getPkValue());
        if (!DB.execute(SQL_ROUTE, "update " + type.getAlias() + " set " + String.join(" = ?, ", names) + " = ? where " + key
                + " = ?", updateValues.toArray())) {
            DB.execute(SQL_ROUTE, "insert into " + type.getAlias() + " (" + String.join(", ", names) + ") values ("
                    + String.join(", ", Collections.nCopies(names.size(), "?")) + ")", values.toArray());
        }
    }

    /** Takes what the tables of the entity (and of its entries) hold back into its stored rows. */
    private static void readTables(MainEntityType type) {
        readTables(type, table(type.getName()).values());
    }

    private static void readTables(DynamicObjectType type, Collection<DynamicObject> rows) {
        Set<String> columns = rows.isEmpty() && !(type instanceof MainEntityType) ? null : columns(type);
        if (columns != null) {
            String key = column(type, type.getPrimaryKey());
            Map<Object, Map<String, Object>> stored = DB.query(SQL_ROUTE, "select * from " + type.getAlias(), null, rs -> {
                Map<Object, Map<String, Object>> read = new HashMap<>();
                while (rs.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        values.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT),
                                value instanceof java.sql.Clob ? rs.getString(i) : value);
                    }
                    read.put(key(type, values.get(key)), values);
                }
                return read;
            });
            if (type instanceof MainEntityType) {
                for (Object id : stored.keySet()) {
                    table(type.getName()).computeIfAbsent(id, k -> stub(type, k));
                }
            }
            for (DynamicObject row : rows) {
                Map<String, Object> values = stored.get(key(type, row.getPkValue()));
                for (IDataEntityProperty property : type.getProperties()) {
                    if (values != null && !(property instanceof DynamicCollectionProperty) && values.containsKey(column(type, property))) {
                        row.set(property, values.get(column(type, property)));
                    }
                }
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                List<DynamicObject> entryRows = new ArrayList<>();
                for (DynamicObject row : rows) {
                    entryRows.addAll((DynamicObjectCollection) row.get(property));
                }
                readTables(((DynamicCollectionProperty) property).getItemType(), entryRows);
            }
        }
    }

    /** Deletes the object's rows (and its entry rows') from their tables. */
    private static void deleteFromTables(DynamicObject object, DynamicObjectType type) {
        if (columns(type) != null) {
            DB.execute(SQL_ROUTE, "delete from " + type.getAlias() + " where " + column(type, type.getPrimaryKey()) + " = ?",
                    new Object[]{object.getPkValue()});
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) object.get(property)) {
                    deleteFromTables(row, ((DynamicCollectionProperty) property).getItemType());
                }
            }
        }
    }

    private static MainEntityType typeOrNull(String entity) {
        try {
            return EntityMetadataCache.getDataEntityType(entity);
        } catch (KDBizException e) {
            return null;
        }
    }

    /** The entity's type; for an entity with no metadata, a type that has only an id. */
    private static DynamicObjectType refType(String entity, Object id) {
        MainEntityType type = typeOrNull(entity);
        if (type != null) {
            return type;
        }
        return UNKNOWN_TYPES.computeIfAbsent(entity, k -> {
            BillEntityType unknown = new BillEntityType(entity);
            unknown.addProperty(new DynamicProperty("id", id instanceof String ? String.class : Long.class));
            return unknown;
        });
    }

    /** The id as the store keys it: a whole number as a Long, else its text (per the type's id type). */
    private static Object key(DynamicObjectType type, Object id) {
        DynamicProperty pk = type.getPrimaryKey();
        if (id == null) {
            return null;
        }
        if (pk != null && pk.getPropertyType() == String.class) {
            return id.toString();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        try {
            return Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            return id.toString();
        }
    }

    /** A copy of the entity as the given type, refs kept by id, with no changes marked. */
    private static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        DynamicObjectType sourceType = source.getDataEntityType();
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            DynamicProperty from = sourceType.getProperty(name);
            if (from == null) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getItemType();
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.get(property);
                for (DynamicObject row : (DynamicObjectCollection) source.get(from)) {
                    rows.add(copy(row, rowType));
                }
            } else if (property instanceof BasedataProp && from instanceof BasedataProp) {
                copy.set(property, source.get(name + "_id"));
            } else {
                Object value = source.get(from);
                if (value instanceof Date) {
                    value = new Date(((Date) value).getTime());
                } else if (value instanceof LocaleString) {
                    LocaleString text = new LocaleString();
                    text.putAll((LocaleString) value);
                    value = text;
                }
                copy.set(property, value);
            }
        }
        copy.resetChanges();
        return copy;
    }

    private static void fill(DynamicObject object, JSONObject values) {
        DynamicObjectType type = object.getDataEntityType();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            DynamicProperty property = type.getProperty(e.getKey());
            if (property == null) {
                throw new IllegalArgumentException("Row of " + type.getName() + " has a field with no metadata: " + e.getKey());
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) object.get(property);
                JSONArray array = (JSONArray) e.getValue();
                for (int i = 0; array != null && i < array.size(); i++) {
                    fill(rows.addNew(), array.getJSONObject(i));
                }
            } else {
                object.set(property, e.getValue());
            }
        }
    }

    private static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject();
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) object.get(property)) {
                    rows.add(toJson(row));
                }
                json.put(name, rows);
            } else if (property instanceof BasedataProp) {
                json.put(name, object.get(name + "_id"));
            } else {
                Object value = object.get(property);
                json.put(name, value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
            }
        }
        return json;
    }

    private static JSONObject inferFields(JSONArray rows) {
        JSONObject fields = new JSONObject();
        for (int i = 0; i < rows.size(); i++) {
            for (Map.Entry<String, Object> e : rows.getJSONObject(i).entrySet()) {
                Object value = e.getValue();
                Object previous = fields.get(e.getKey());
                if (value instanceof JSONArray) {
                    JSONObject entry = previous instanceof JSONObject ? (JSONObject) previous : new JSONObject();
                    JSONObject entryFields = inferFields((JSONArray) value);
                    if (entry.containsKey("entry")) {
                        entryFields.putAll(entry.getJSONObject("entry"));
                    }
                    entry.put("entry", entryFields);
                    fields.put(e.getKey(), entry);
                } else if (value != null && (previous == null || "long".equals(previous))) {
                    fields.put(e.getKey(), inferType(value));
                }
            }
        }
        return fields;
    }

    private static String inferType(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            return "long";
        } else if (value instanceof Number) {
            return "decimal";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else if (value instanceof String && DATE_TEXT.matcher((String) value).matches()) {
            return "date";
        } else if (value instanceof Map) {
            return "multilang";
        }
        return "string";
    }

    /** The stored rows that satisfy all the filters, whole-entity style. */
    private static List<DynamicObject> select(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> result = new ArrayList<>();
        readTables(type);
        for (DynamicObject row : table(type.getName()).values()) {
            if (matches(filters, path -> valueOf(row, type, path, null))) {
                result.add(row);
            }
        }
        List<String[]> order = orderItems(orderBy);
        if (!order.isEmpty()) {
            List<Object[]> keys = new ArrayList<>();
            for (DynamicObject row : result) {
                Object[] key = new Object[order.size() + 1];
                for (int i = 0; i < order.size(); i++) {
                    key[i] = first(valueOf(row, type, order.get(i)[0], null));
                }
                key[order.size()] = row;
                keys.add(key);
            }
            keys.sort(comparator(order));
            result.clear();
            for (Object[] key : keys) {
                result.add((DynamicObject) key[order.size()]);
            }
        }
        return top > 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    private static boolean matches(QFilter[] filters, Function<String, Object> valueOf) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(valueOf)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Rows of the selected values (then the order keys), one per header and combination of entry rows used. */
    private static List<Object[]> flatRows(MainEntityType type, List<String[]> items, QFilter[] filters, String orderBy,
            int top) {
        List<String[]> order = orderItems(orderBy);
        Set<String> entries = new LinkedHashSet<>();
        for (String[] item : items) {
            collectEntries(type, item[0], entries);
        }
        for (String[] item : order) {
            collectEntries(type, item[0], entries);
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    collectEntries(type, filter.getProperty(), entries);
                    for (QFilter.QFilterNest nest : filter.getNests(true)) {
                        collectEntries(type, nest.getFilter().getProperty(), entries);
                    }
                }
            }
        }
        List<String> entryPaths = new ArrayList<>(entries);
        entryPaths.sort(Comparator.comparingInt(p -> p.split("\\.").length));
        List<Object[]> rows = new ArrayList<>();
        readTables(type);
        for (DynamicObject header : table(type.getName()).values()) {
            for (Map<String, DynamicObject> context : contexts(header, entryPaths)) {
                if (!matches(filters, path -> valueOf(header, type, path, context))) {
                    continue;
                }
                Object[] values = new Object[items.size() + order.size()];
                for (int i = 0; i < items.size(); i++) {
                    values[i] = valueOf(header, type, items.get(i)[0], context);
                }
                for (int i = 0; i < order.size(); i++) {
                    values[items.size() + i] = valueOf(header, type, order.get(i)[0], context);
                }
                rows.add(values);
            }
        }
        if (!order.isEmpty()) {
            int offset = items.size();
            Comparator<Object[]> byKeys = comparator(order);
            rows.sort((a, b) -> byKeys.compare(Arrays.copyOfRange(a, offset, a.length),
                    Arrays.copyOfRange(b, offset, b.length)));
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            if (top > 0 && result.size() == top) {
                break;
            }
            result.add(Arrays.copyOf(row, items.size()));
        }
        return result;
    }

    /** Adds the entry paths (entry, entry.subentry) that the property path goes through. */
    private static void collectEntries(DynamicObjectType type, String path, Set<String> entries) {
        if (path == null) {
            return;
        }
        DynamicObjectType current = type;
        String prefix = "";
        for (String segment : path.trim().split("\\.")) {
            DynamicProperty property = current.getProperty(segment);
            if (property instanceof DynamicCollectionProperty) {
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                entries.add(prefix);
                current = ((DynamicCollectionProperty) property).getItemType();
            } else {
                return;
            }
        }
    }

    /** Every combination of one row per entry path (an empty entry gives a null row). */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject header, List<String> entryPaths) {
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        contexts.add(new HashMap<>());
        for (String path : entryPaths) {
            int dot = path.lastIndexOf('.');
            String parentPath = dot < 0 ? null : path.substring(0, dot);
            String name = path.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> context : contexts) {
                DynamicObject parent = parentPath == null ? header : context.get(parentPath);
                List<DynamicObject> rows = parent == null ? Collections.emptyList() : parent.getDynamicObjectCollection(name);
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c = new HashMap<>(context);
                    c.put(path, null);
                    next.add(c);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new HashMap<>(context);
                    c.put(path, row);
                    next.add(c);
                }
            }
            contexts = next;
        }
        return contexts;
    }

    /**
     * The value of a property path of a stored row, as a query gives it: a ref as its id, multilang
     * text as the current language's text. With a context, an entry is its row in the context;
     * without, a path through an entry gives the values of all its rows as a list.
     */
    private static Object valueOf(DynamicObject header, DynamicObjectType type, String path,
            Map<String, DynamicObject> context) {
        return walk(header, type, path.trim().split("\\."), 0, "", context, path);
    }

    private static Object walk(DynamicObject current, DynamicObjectType type, String[] segments, int index, String prefix,
            Map<String, DynamicObject> context, String path) {
        String segment = segments[index];
        boolean last = index == segments.length - 1;
        DynamicProperty property = type.getProperty(segment);
        if (property == null) {
            if (last && segment.endsWith("_id") && type.getProperty(segment.substring(0, segment.length() - 3)) instanceof BasedataProp) {
                return current == null ? null : current.get(segment);
            }
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + segment + " (in " + path + ")");
        }
        if (property instanceof DynamicCollectionProperty) {
            if (last) {
                throw new IllegalArgumentException("Path " + path + " ends at the entry " + segment + "; name an entry field");
            }
            String entryPath = prefix.isEmpty() ? segment : prefix + "." + segment;
            DynamicObjectType rowType = ((DynamicCollectionProperty) property).getItemType();
            if (context != null) {
                return walk(context.get(entryPath), rowType, segments, index + 1, entryPath, context, path);
            }
            List<Object> values = new ArrayList<>();
            if (current != null) {
                for (DynamicObject row : (DynamicObjectCollection) current.get(property)) {
                    Object value = walk(row, rowType, segments, index + 1, entryPath, null, path);
                    if (value instanceof Collection) {
                        values.addAll((Collection<?>) value);
                    } else {
                        values.add(value);
                    }
                }
            }
            return values;
        }
        if (property instanceof BasedataProp) {
            if (last) {
                return current == null ? null : current.get(segment + "_id");
            }
            String refEntity = ((BasedataProp) property).getBaseEntityId();
            Object id = current == null ? null : current.get(segment + "_id");
            DynamicObjectType refType = refType(refEntity, id);
            if (index + 2 == segments.length && segments[index + 1].equals(refType.getPrimaryKey().getName())) {
                return id;
            }
            return walk(id == null ? null : storedOrStub(refEntity, refType, id), refType, segments, index + 1, prefix,
                    context, path);
        }
        if (!last) {
            throw new IllegalArgumentException("Path " + path + " goes on past the field " + segment + " of " + type.getName());
        }
        Object value = current == null ? null : current.get(property);
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value;
    }

    /** The Java type of a selected path's value. */
    private static Class<?> valueClass(DynamicObjectType type, String path) {
        DynamicObjectType current = type;
        String[] segments = path.trim().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            DynamicProperty property = current.getProperty(segment);
            boolean last = i == segments.length - 1;
            if (property == null && last && segment.endsWith("_id")) {
                property = current.getProperty(segment.substring(0, segment.length() - 3));
            }
            if (property == null) {
                throw new IllegalArgumentException("Entity " + current.getName() + " has no property " + segment + " (in " + path + ")");
            }
            if (property instanceof DynamicCollectionProperty) {
                current = ((DynamicCollectionProperty) property).getItemType();
            } else if (property instanceof BasedataProp) {
                current = refType(((BasedataProp) property).getBaseEntityId(), null);
                if (last) {
                    return current.getPrimaryKey().getPropertyType();
                }
            } else {
                return property.getPropertyType() == LocaleString.class ? String.class : property.getPropertyType();
            }
        }
        return Object.class;
    }

    private static DataType dataType(Class<?> cls) {
        if (cls == String.class) {
            return DataType.StringType;
        } else if (cls == Long.class) {
            return DataType.LongType;
        } else if (cls == Integer.class) {
            return DataType.IntegerType;
        } else if (cls == BigDecimal.class) {
            return DataType.BigDecimalType;
        } else if (cls == Boolean.class) {
            return DataType.BooleanType;
        } else if (cls == Date.class) {
            return DataType.DateType;
        }
        return DataType.ObjectType;
    }

    /** Each selected field as {path, name}: "org.number", "org.number number" or "org.number as number". */
    private static List<String[]> selectItems(String fields) {
        List<String[]> items = new ArrayList<>();
        for (String text : fields.split(",")) {
            String item = text.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher m = SELECT_ITEM.matcher(item);
            items.add(m.matches() ? new String[]{m.group(1), m.group(2)} : new String[]{item, item});
        }
        return items;
    }

    /** Each order item as {path, "asc" or "desc"}. */
    private static List<String[]> orderItems(String orderBy) {
        List<String[]> items = new ArrayList<>();
        if (orderBy != null) {
            for (String text : orderBy.split(",")) {
                String[] words = text.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    items.add(new String[]{words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
                }
            }
        }
        return items;
    }

    /** Compares arrays of order keys; nulls come first in ascending order. */
    private static Comparator<Object[]> comparator(List<String[]> order) {
        return (a, b) -> {
            for (int i = 0; i < order.size(); i++) {
                int c = compareValues(a[i], b[i]);
                if (c != 0) {
                    return "desc".equals(order.get(i)[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object first(Object value) {
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            return values.isEmpty() ? null : values.iterator().next();
        }
        return value;
    }
}
