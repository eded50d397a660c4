// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.metadata.clr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The entity whose rows a Java class maps (see DataEntityType). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MappedEntity {
    /** The entity's number. */
    String value();
}
