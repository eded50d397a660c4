// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of a whole entity: its header's properties, with entries as collection properties, plus
 * the table, the database route, the app and the main org field. Made by EntityMetadataCache from
 * the host's metadata.
 */
public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    private String dbRouteKey;
    private String appId;
    private String mainOrg;
    List<Map<String, Object>> operations = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public String getAppId() {
        return appId;
    }

    /** The number of the entity's app (see BizAppServiceHelp), or null. */
    public String getBizAppNumber() {
        return appId == null ? null : kd.bos.servicehelper.devportal.BizAppServiceHelp.getAppNumByAppId(appId);
    }

    /** The name of the main org field, or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    /** This type and every entry type under it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    /** The fields of the header and of every entry (entries themselves left out), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    /** The same as getAllFields(). */
    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), (EntityType) type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                collectEntities(((DynamicCollectionProperty) property).getItemType(), entities);
            }
        }
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                collectFields(((DynamicCollectionProperty) property).getItemType(), fields);
            } else {
                fields.putIfAbsent(property.getName(), property);
            }
        }
    }
}
