/*
 * Builds one query on the bill parameter entity from three fixed conditions plus the caller's
 * extra filters, then reads the value string of the matching row. The typed getters parse that
 * string. All three readers go through getStringValue, while existsParamType checks only the app
 * and the parameter code.
 */
package kd.bos.ext.fi.fa.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据参数读取：按云、应用和参数编码取 fa_billparam 中配置的值，
 * 附加过滤条件选定维度行（org、entity、depreuse）。未配置时布尔值为 false，其余为 null。
 */
public class FiBillParamUtil {

    private static final String ENTITY = "fa_billparam";

    public static boolean getBooleanValue(String cloudId, String appId, String key, List<QFilter> filters) {
        // Boolean.parseBoolean gives true only for "true", in any letter case, so null, blank or
        // any other text reads as false.
        return Boolean.parseBoolean(getStringValue(cloudId, appId, key, filters, false));
    }

    public static Integer getIntegerValue(String cloudId, String appId, String key, List<QFilter> filters) {
        String value = getStringValue(cloudId, appId, key, filters, false);
        // Blank gives null. Spaces around the value are trimmed, so " 12 " gives 12, while
        // non-numeric text throws NumberFormatException.
        return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
    }

    /**
     * @param reserved every caller passes false; the value is read the same way either way
     */
    public static String getStringValue(String cloudId, String appId, String key, List<QFilter> filters, boolean reserved) {
        // Sized for the three fixed conditions plus the extras; a null list adds no extra
        // conditions.
        List<QFilter> all = new ArrayList<>(filters == null ? 3 : filters.size() + 3);
        all.add(new QFilter("cloud", "=", cloudId));
        all.add(new QFilter("app", "=", appId));
        all.add(new QFilter("paramtype", "=", key));
        if (filters != null) {
            all.addAll(filters);
        }
        // Only the value field is read, and the result is null when no row matches.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value", all.toArray(new QFilter[0]));
        return row == null ? null : row.getString("value");
    }

    /**
     * 应用下是否配置了该参数编码
     */
    public static boolean existsParamType(String appId, String paramTypeNumber) {
        // Ignores cloud and the dimension filters, so the parameter counts if it is configured for
        // any org, entity or depreciation use.
        return QueryServiceHelper.exists(ENTITY,
                new QFilter[]{new QFilter("app", "=", appId), new QFilter("paramtype", "=", paramTypeNumber)});
    }
}
