/*
 * Holds the basic identity of a VLA model (its code, display name, description and table name) as
 * public string fields with no defaults, so each is null until assigned.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

/**
 * VLA模型基础信息(VLA-BASE)
 *
 * (VLA-BASE) VLA model base information
 */
public class FahVlaBaseInfo implements IFahVLAModel {
    /**
     * VLA编码
     * (VLA-BASE)VLA code
     */
    public String vlaNumber;

    /**
     * VLA显示名称
     * （VLA-BASE)The name used to display Vla information
     */
    public String vlaDisplayName;

    /**
     * VLA描述
     * (VLA-BASE)VLA description
     */
    public String vlaDescription;

    /**
     * 表名称
     * (VLA-BASE)Vla table name
     */
    public String vlaTableName;

    @Override
    public String toString() {
        // All four values are wrapped in single quotes, so an unset field appears as 'null'.
        return "FahVlaBaseInfo{" +
                "vlaNumber='" + vlaNumber + '\'' +
                ", vlaDisplayName='" + vlaDisplayName + '\'' +
                ", vlaDescription='" + vlaDescription + '\'' +
                ", vlaTableName='" + vlaTableName + '\'' +
                '}';
    }
}
