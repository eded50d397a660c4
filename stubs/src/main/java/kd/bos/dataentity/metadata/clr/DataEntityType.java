// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.metadata.clr;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.TypesContainer;

/**
 * A Java class taken as an entity type. Its name is the entity its {@link MappedEntity} names, else
 * the class's simple name; the store maps that entity's rows onto instances, each property from the
 * field its {@link MappedField} names, else from the field of its own name (ignoring case). It has
 * no dynamic properties.
 */
public class DataEntityType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;

    private final Class<?> beanClass;

    public DataEntityType(Class<?> beanClass) {
        this.beanClass = beanClass;
    }

    /** The Java class. */
    public Class<?> getBeanClass() {
        return beanClass;
    }

    @Override
    public String getName() {
        MappedEntity entity = beanClass.getAnnotation(MappedEntity.class);
        return entity != null ? entity.value() : beanClass.getSimpleName();
    }

    @Override
    public IDataEntityType getParent() {
        return null;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection();
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        return null;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return null;
    }

    @Override
    public Object createInstance() {
        return TypesContainer.createInstance(beanClass);
    }

    @Override
    public String toString() {
        return beanClass.getName();
    }
}
