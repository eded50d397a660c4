/*
 * Holds one registered dimension entry (a generalized dimension or an auxiliary attribute) as a
 * plain serializable record whose public fields are read and written directly. It carries the
 * entry's category, data type, source id and alias, number, name, maximum field length, global and
 * in-group registration sequences, enabled flag and the base or assist property it maps to. The
 * only behavior is toString, which renders every field.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahDataValueTypeEnum;
import kd.bos.ext.fi.ai.v2.fah.vla.services.enums.FahRegDimCategoryEnum;

import org.joda.time.DateTime;

/**
 * 已注册的维度信息。（泛化维度、辅助属性）
 */
public class FahUniversalJournalRegDimInfo implements IFahVLAModel {
    /**
     * 字段分类。
     */
    public FahRegDimCategoryEnum dimCategory;

    /**
     * 创建时间。
     */
    public DateTime createTime;

    /**
     * 字段数据类型。
     */
    public FahDataValueTypeEnum dimDataType;

    /**
     * 维度来源ID。
     */
    public Long srcDimId;

    /**
     * 维度来源Alias名。
     */
    public String srcDimAlias;

    /**
     * 维度编码。
     */
    public String dimNumber;

    /**
     * 维度名称。
     */
    public String dimName;

    /**
     * 字段最大长度。
     */
    public int fieldLength;

    /**
     * 全局注册序号。
     */
    public int regSeq;

    /**
     * 维度组别内注册序号。
     */
    public int grpRegSeq;

    /**
     * 可用标识。
     */
    public boolean isEnabled;

    /**
     * 对应的基础资料属性名称。
     */
    public String refBaseProp;

    /**
     * 对应的辅助属性名称。
     */
    public String refAssistProp;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the others printed bare, so a null
        // dimName shows as 'null' while a null srcDimId or createTime shows as null without
        // quotes.
        return "FahUniversalJournalRegDimInfo{" +
                "dimCategory=" + dimCategory +
                ", createTime=" + createTime +
                ", dimDataType=" + dimDataType +
                ", srcDimId=" + srcDimId +
                ", srcDimAlias='" + srcDimAlias + '\'' +
                ", dimNumber='" + dimNumber + '\'' +
                ", dimName='" + dimName + '\'' +
                ", fieldLength=" + fieldLength +
                ", regSeq=" + regSeq +
                ", grpRegSeq=" + grpRegSeq +
                ", isEnabled=" + isEnabled +
                ", refBaseProp='" + refBaseProp + '\'' +
                ", refAssistProp='" + refAssistProp + '\'' +
                '}';
    }
}
