// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.FormMetadata;

/** Design metadata of the forms: a form's id is its number, and a form is known when its entity is. */
public class MetadataDao {
    /** The id of the form of that number; an unknown form is an error. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getDataEntityType(number).getName();
    }

    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        // Reads nothing and ignores category here; the platform loads the form's stored runtime
        // metadata.
        EntityMetadataCache.getDataEntityType(id);
        return new FormMetadata(null);
    }
}
