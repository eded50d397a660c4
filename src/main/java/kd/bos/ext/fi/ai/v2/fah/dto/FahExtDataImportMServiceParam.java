/*
 * A serializable parameter holder with five public final fields: source system type, source data
 * table, operation type, async flag and a list of source data IDs. Every shorter constructor
 * delegates to the five-argument one. The shorter ones leave the operation type null, set async
 * mode to true and supply a new empty LinkedList for the IDs. The field references cannot change,
 * but the ID list stays mutable. The add methods append to it, and getSrcDataIds hands out that
 * same list.
 */
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * m层客户端传参解析对象.
 */
public class FahExtDataImportMServiceParam implements Serializable {

    /*
     * ============ 成员属性 ==============
     * */
    public final String srcSysType;
    public final String srcDataTable;
    public final String operType;
    public final boolean asyncMode;
    public final List<Long> srcDataIds;

    /**
     * 默认异步模式，不指定操作类型.
     */
    public FahExtDataImportMServiceParam(String srcSysType, String srcDataTable) {
        // The fresh LinkedList gives addSrcDataId and addSrcDataIds a modifiable target when the
        // caller supplies no IDs.
        this(srcSysType, srcDataTable, null, Boolean.TRUE, new LinkedList<>());
    }

    /**
     * 默认异步模式.
     */
    public FahExtDataImportMServiceParam(String srcSysType, String srcDataTable, final String operType) {
        this(srcSysType, srcDataTable, operType, Boolean.TRUE, new LinkedList<>());
    }

    /**
     * @param srcSysType 来源系统类型
     * @param operType   OperateKey
     * @param asyncMode  是否异步执行
     */
    public FahExtDataImportMServiceParam(String srcSysType, String srcDataTable, final String operType, final boolean asyncMode) {
        this(srcSysType, srcDataTable, operType, asyncMode, new LinkedList<>());
    }

    /**
     * @param srcSysType 来源系统类型
     * @param operType   OperateKey
     * @param asyncMode  是否异步执行
     * @param srcDataIds 来源数据ID
     */
    public FahExtDataImportMServiceParam(String srcSysType, String srcDataTable, final String operType, final boolean asyncMode, final List<Long> srcDataIds) {
        this.srcSysType = srcSysType;
        this.srcDataTable = srcDataTable;
        this.operType = operType;
        this.asyncMode = asyncMode;
        // The caller's list is stored as is, not copied, so it must be modifiable for the add
        // methods to work. Later additions also show up in the caller's own list.
        this.srcDataIds = srcDataIds;
    }

    /*
     * ============ 公共public方法 ==============
     * */
    public boolean addSrcDataId(Long srcDataId) {
        return this.srcDataIds.add(srcDataId);
    }

    public boolean addSrcDataIds(Collection<Long> srcDataIds) {
        // A null or empty argument returns false without touching the list. For example, an empty
        // set gives false. Otherwise the result of addAll is returned.
        if (srcDataIds != null && !srcDataIds.isEmpty())
            return this.srcDataIds.addAll(srcDataIds);
        return Boolean.FALSE;
    }


    /*
     * ============ 成员属性 - get ==============
     * */
    public String getSrcSysType() {
        return srcSysType;
    }

    public String getSrcDataTable() {
        return srcDataTable;
    }

    public String getOperType() {
        return operType;
    }

    /**
     * Returns the live list, so changes made through the result change this object.
     */
    public List<Long> getSrcDataIds() {
        return srcDataIds;
    }

}
