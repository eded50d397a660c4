/*
 * A mutable pair of an entity type and an id. The id is an Object, so it can be a Long, a String
 * or whatever type the record uses.
 */
package kd.bos.ext.fi.func;

/**
 * A matched base data record: its entity type and id. The bean made with no arguments is the
 * "no match" result, which is cached like a match.
 */
public class BaseDataBean {
    private String entityType;
    private Object id;

    /**
     * Both fields stay null, so a no-match result is recognised by its null type and id, not by a
     * null bean.
     */
    public BaseDataBean() {
    }

    public BaseDataBean(String entityType, Object id) {
        this.entityType = entityType;
        this.id = id;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }
}
