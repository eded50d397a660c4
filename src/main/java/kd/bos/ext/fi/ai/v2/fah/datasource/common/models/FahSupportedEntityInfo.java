/*
 * Describes what a data source supports: a source main entity number, a bill type with its display
 * name, and virtual entity infos grouped by entity layer. Infos are added through
 * addVirtualEntityInfo, which drops invalid ones. getEntityPropertyCacheMap flattens the non-entry
 * properties of every valid info into a name-keyed map. That map is built lazily and is transient,
 * and adding infos later does not refresh it, so callers pass rebuild=true after changes.
 */
package kd.bos.ext.fi.ai.v2.fah.datasource.common.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.ai.v2.fah.datasource.common.enums.FahEntityLayerEnums;

/**
 * 数据源支持的实体信息，按实体层级保存虚拟实体
 */
public class FahSupportedEntityInfo implements Serializable {
    /**
     * Keyed by layer; each list holds that layer's infos in the order they were added.
     */
    protected final Map<FahEntityLayerEnums, List<FahVirtualEntityInfo>> virtualEntityInfos;
    public final String srcMainEntityNumber;
    /**
     * 业务事件的单据标识
     */
    public final String billType;
    /**
     * 业务事件的单据标识的显示名称
     */
    public final LocaleString billTypeName;
    /**
     * 源单号
     */
    protected String SrcBillNoField;
    /**
     * 源单状态字段
     */
    protected String SrcBillStatusField;

    /**
     * 实体属性缓存，不参与序列化
     */
    @JsonIgnore
    @JSONField(serialize = false)
    protected transient Map<String, IDataEntityProperty> _cache_entityProperties;

    public FahSupportedEntityInfo(String srcMainEntityNumber, String billType, LocaleString billTypeName) {
        this.srcMainEntityNumber = srcMainEntityNumber;
        this.billType = billType;
        this.billTypeName = billTypeName;
        this.virtualEntityInfos = new HashMap<>(3);
    }

    /**
     * Derives the bill type from the entity number: "ar_bill" becomes "ar_bill_ext".
     */
    public FahSupportedEntityInfo(String srcMainEntityNumber, LocaleString billTypeName) {
        this(srcMainEntityNumber, srcMainEntityNumber + "_ext", billTypeName);
    }

    @Override
    public String toString() {
        return "FahSupportedEntityInfo{" + "virtualEntityInfos=" + virtualEntityInfos + ", srcMainEntityNumber="
            + srcMainEntityNumber + ", SrcBillNoField=" + SrcBillNoField + ", SrcBillStatusField='" + SrcBillStatusField
            + '}';
    }

    /**
     * Returns false for a null info or one without a source entity type; otherwise appends it to
     * its layer's list and creates that list on first use.
     */
    public boolean addVirtualEntityInfo(FahVirtualEntityInfo virtualEntityInfo) {
        if (virtualEntityInfo == null || !virtualEntityInfo.isValidParam()) {
            return Boolean.FALSE;
        }

        virtualEntityInfos.computeIfAbsent(virtualEntityInfo.entityLevel, v -> new LinkedList<>())
            .add(virtualEntityInfo);

        return Boolean.TRUE;
    }

    public List<FahVirtualEntityInfo> getVirtualEntityInfo(FahEntityLayerEnums entityLevel) {
        // A layer with no infos gets a fresh empty list that is not stored, so adding to it
        // registers nothing.
        return virtualEntityInfos.getOrDefault(entityLevel, new LinkedList<>());
    }

    /**
     * True when at least one non-null info across all layers has a source entity type; an empty
     * map gives false.
     */
    public boolean isValidParam() {
        int validCnt = 0;
        for (List<FahVirtualEntityInfo> en : this.virtualEntityInfos.values()) {
            if (en == null || en.isEmpty()) {
                continue;
            }

            for (FahVirtualEntityInfo entityInfo : en) {
                if (entityInfo == null || !entityInfo.isValidParam()) {
                    continue;
                }
                validCnt++;
            }
        }

        return validCnt > 0;
    }

    /**
     * 获取缓存的实体属性，过滤掉分录属性
     *
     * @param rebuild 是否重建缓存
     * @return 字段映射
     */
    public Map<String, IDataEntityProperty> getEntityPropertyCacheMap(boolean rebuild) {
        // Built on first use, again after deserialization because the field is transient, and
        // whenever rebuild is true.
        if (this._cache_entityProperties == null || rebuild) {
            this._cache_entityProperties = new HashMap<>(256);

            for (List<FahVirtualEntityInfo> en : this.virtualEntityInfos.values()) {
                if (en == null || en.isEmpty()) {
                    continue;
                }

                for (FahVirtualEntityInfo entityInfo : en) {
                    if (entityInfo == null || !entityInfo.isValidParam()) {
                        continue;
                    }

                    for (IDataEntityProperty property : entityInfo.srcEntityType
                        .getProperties()) {
                        // Entry (child table) properties are left out, so only plain fields go
                        // into the map.
                        if (property instanceof EntryProp) {
                            continue;
                        }

                        // If two entities share a property name, the later one overwrites the
                        // earlier; across layers, the HashMap decides the order.
                        this._cache_entityProperties.put(property.getName(), property);
                    }
                }

            }

        }

        return this._cache_entityProperties;
    }

    /**
     * Returns the live map, so edits made through it bypass addVirtualEntityInfo's checks and
     * leave the property cache stale.
     */
    public Map<FahEntityLayerEnums, List<FahVirtualEntityInfo>> getVirtualEntityInfos() {
        return virtualEntityInfos;
    }

    public String getBillType() {
        return billType;
    }

    public LocaleString getBillTypeName() {
        return billTypeName;
    }

    public String getSrcBillNoField() {
        return SrcBillNoField;
    }

    public void setSrcBillNoField(String srcBillNoField) {
        this.SrcBillNoField = srcBillNoField;
    }

    public String getSrcBillStatusField() {
        return SrcBillStatusField;
    }

    public void setSrcBillStatusField(String srcBillStatusField) {
        this.SrcBillStatusField = srcBillStatusField;
    }
}
