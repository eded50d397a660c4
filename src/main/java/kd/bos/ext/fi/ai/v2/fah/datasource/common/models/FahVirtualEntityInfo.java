/*
 * One source entity type placed at an entity layer, with lists of property names to exclude and of
 * extra dynamic properties to add. Both lists start empty and are filled through the add methods.
 * The info counts as valid only when it has an entity type.
 */
package kd.bos.ext.fi.ai.v2.fah.datasource.common.models;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.ext.fi.ai.v2.fah.datasource.common.enums.FahEntityLayerEnums;

public class FahVirtualEntityInfo implements Serializable {
    /**
     * 实体层级
     */
    public final FahEntityLayerEnums entityLevel;
    /**
     * 源实体类型定义
     */
    public final EntityType srcEntityType;
    /**
     * 源实体类型需要排除的字段
     */
    public final List<String> excludedProps;
    /**
     * 源实体类型固定添加的字段
     */
    public final List<DynamicProperty> fixedProps;

    public FahVirtualEntityInfo(FahEntityLayerEnums entityLevel, EntityType srcEntityType) {
        this.entityLevel = entityLevel;
        this.srcEntityType = srcEntityType;
        this.excludedProps = new LinkedList<>();
        this.fixedProps = new LinkedList<>();
    }

    @Override
    public String toString() {
        return "FahVirtualEntityInfo{" + "entityLevel=" + entityLevel + ", srcEntityType=" + srcEntityType
            + ", excludedProps=" + excludedProps + ", fixedProps=" + fixedProps + '}';
    }

    /**
     * @return true-存在实体类型
     */
    public boolean isValidParam() {
        return srcEntityType != null;
    }

    public List<String> getExcludedProps() {
        return excludedProps;
    }

    /**
     * Rejects null and whitespace-only names and returns false for them; it stores the name
     * untrimmed and keeps duplicates.
     */
    public boolean addExcludedProps(final String propNumber) {
        return ( propNumber == null || propNumber.trim().isEmpty() ) ? Boolean.FALSE :
            this.excludedProps.add(propNumber);
    }

    /**
     * Returns how many names were accepted: {"billno", " ", null} adds 1; a null or empty array
     * returns 0.
     */
    public int addExcludedProps(final String[] propNumbers) {
        if (propNumbers == null || propNumbers.length == 0) {
            return 0;
        }

        int addCnt = 0;
        for (String prop : propNumbers) {
            if (this.addExcludedProps(prop)) {
                addCnt++;
            }
        }

        return addCnt;
    }

    /**
     * A null property is ignored and gives false; anything else is appended after the earlier
     * ones.
     */
    public boolean addFixedProp(final DynamicProperty fixedProp) {
        return fixedProp != null ? this.fixedProps.add(fixedProp) : Boolean.FALSE;
    }
}
