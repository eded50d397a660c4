// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.metadata.clr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The entity field a property of a mapped Java class is loaded from (see MappedEntity). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MappedField {
    /** The field's name. */
    String value();
}
