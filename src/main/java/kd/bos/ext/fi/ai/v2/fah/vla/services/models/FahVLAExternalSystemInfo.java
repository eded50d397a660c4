/*
 * Describes one external system that receives VLA data: its database type, system key, database
 * router key, description, base property storage mode, the supported table operations held as an
 * int, and a schema id. The fields are public, and getters and setters also exist for the database
 * type, system key, router key, description and schema id. The storage mode and supported
 * operations have only direct field access. The no-arg constructor fills in defaults for both.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

import kd.bos.db.DBType;
import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.VLABasePropValueStoreModeEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.VLATableOperateTypeEnum;

/**
 * VLA 外部系统信息。
 */
public class FahVLAExternalSystemInfo implements IFahVLAModel {
    /**
     * 数据库类型。
     */
    public DBType databaseType;

    /**
     * 外部系统Key。
     */
    public String systemKey;

    /**
     * 数据库路由Key。
     */
    public String dbRouterKey;

    /**
     * 描述
     */
    public String description;

    /**
     * 基础资料属性存储模式。
     */
    public VLABasePropValueStoreModeEnum basePropValueStoreMode;

    /**
     * 支持的数据表运维操作合集。
     */
    public int supportTableOperate;

    /**
     * Schema ID。
     */
    public Long _schemaId;

    /**
     * Every new instance stores base property values by number code and allows every operation
     * given by VLATableOperateTypeEnum.getAllSupportTableOperate. Callers narrow these afterwards
     * by assigning the public fields.
     */
    public FahVLAExternalSystemInfo() {
        // 默认存储基础资料编码。
        this.basePropValueStoreMode = VLABasePropValueStoreModeEnum.NUMBER_CODE;
        // 默认支持所有运维操作。
        this.supportTableOperate = VLATableOperateTypeEnum.getAllSupportTableOperate();
    }

    @Override
    public String toString() {
        // Only the String fields are quoted; databaseType, the storage mode enum, the int and the
        // Long print bare.
        return "FahVLAExternalSystemInfo{" +
                "databaseType=" + databaseType +
                ", systemKey='" + systemKey + '\'' +
                ", dbRouterKey='" + dbRouterKey + '\'' +
                ", description='" + description + '\'' +
                ", basePropValueStoreMode=" + basePropValueStoreMode +
                ", supportTableOperate=" + supportTableOperate +
                ", _schemaId=" + _schemaId +
                '}';
    }

    public DBType getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(DBType databaseType) {
        this.databaseType = databaseType;
    }

    public String getSystemKey() {
        return systemKey;
    }

    public void setSystemKey(String systemKey) {
        this.systemKey = systemKey;
    }

    public String getDbRouterKey() {
        return dbRouterKey;
    }

    public void setDbRouterKey(String dbRouterKey) {
        this.dbRouterKey = dbRouterKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The accessor names keep the leading underscore of _schemaId.
     */
    public Long get_schemaId() {
        return _schemaId;
    }

    public void set_schemaId(Long _schemaId) {
        this._schemaId = _schemaId;
    }
}
