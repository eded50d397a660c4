// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;

/** The fields an entity offers to list filters. */
public class EntityTypeUtil {
    /**
     * The header's fields, then (unless onlyMainEntityFields) those of each entry, in metadata order.
     * A ref field is offered as field.number; an entry's fields without the entry's name in front.
     * The first flag makes no difference here.
     */
    public List<FilterField> getFilterFields(boolean withBaseData, MainEntityType type, boolean onlyMainEntityFields) {
        List<FilterField> fields = new ArrayList<>();
        addFields(type, onlyMainEntityFields, fields);
        return fields;
    }

    private static void addFields(DynamicObjectType type, boolean onlyMainEntityFields, List<FilterField> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                if (!onlyMainEntityFields) {
                    addFields(((DynamicCollectionProperty) property).getItemType(), false, fields);
                }
            } else {
                String name = property instanceof BasedataProp ? property.getName() + ".number" : property.getName();
                fields.add(new FilterField(name, property));
            }
        }
    }
}
