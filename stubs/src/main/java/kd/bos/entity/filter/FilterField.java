// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/** A field that a filter row can use: its path from the entity (such as org.id) and the property it ends at. */
public class FilterField {
    private final String fieldName;
    private final IDataEntityProperty fieldProp;

    /** Host side: the field of that path, ending at that property. */
    public FilterField(String fieldName, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.fieldProp = fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /**
     * The field as a list's filter column: fieldName, entryEntity (the name of the entity or entry
     * the property is on) and, for a ref field, entityId (the entity it refers to).
     */
    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("entryEntity", fieldProp.getParent().getName());
        if (fieldProp instanceof BasedataProp) {
            column.put("entityId", ((BasedataProp) fieldProp).getBaseEntityId());
        }
        return column;
    }
}
