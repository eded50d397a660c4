/*
 * Base parameter for data source calls: a registered bill type, a collection of bill ids, and
 * optional plugin registration params. Subclasses add their own fields and pass the params through
 * the protected constructor.
 */
package kd.bos.ext.fi.ai.v2.fah.datasource.common.models;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class FahBaseSourceBillParam implements Serializable {
    /**
     * 登记单据标识
     */
    public final String registerBillType;
    /**
     * 业务单据ID集合
     */
    public final Collection<Long> billPkIds;
    /**
     * 插件登记参数
     */
    public Map<String, String> pluginRegisterParam;

    /**
     * Public callers cannot supply plugin params here, so pluginRegisterParam starts null until it
     * is assigned directly.
     */
    public FahBaseSourceBillParam(String registerBillType, Collection<Long> billPkIds) {
        this(registerBillType, billPkIds, null);
    }

    /**
     * Keeps the caller's collection and map references as given, so later changes the caller makes
     * to them show up here.
     */
    protected FahBaseSourceBillParam(String registerBillType, Collection<Long> billPkIds,
        Map<String, String> pluginRegisterParam) {
        this.registerBillType = registerBillType;
        this.billPkIds = billPkIds;
        this.pluginRegisterParam = pluginRegisterParam;
    }

    @Override
    public String toString() {
        return "FahBaseSourceBillParam{" + "registerBillType='" + registerBillType + '\'' + ", billPkIds=" + billPkIds
            + ", pluginRegisterParam=" + pluginRegisterParam + '}';
    }
}
