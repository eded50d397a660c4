/*
 * Looks up form names and operation names in metadata. Bulk and single-name reads query the form
 * design tables for names in the current language over the meta route, and the bulk reads return a
 * map from form number to name, narrowed by app ids, a substring of entity data or a set of entity
 * numbers. Their IN lists get one placeholder per value from getQuerySQL, with the values bound in
 * the same order. Operation names come from the entity metadata cache, and period-close forms take
 * fixed labels from IntelAccountingConstant before falling back to the design name. SQL failures
 * are rethrown as KDException carrying the message and SQL text, while getFormOperMap logs and
 * returns what it has.
 */
package kd.fi.iep.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.fi.iep.util.IntelAccountingConstant;
import kd.sdk.annotation.SdkDeprecated;

public class FormDesignDao {

    private static final Log logger = LogFactory.getLog(FormDesignDao.class);

    /**
     * Two nulls drop both the app filter and the entity-data join, so every bill and base form
     * with a name in the current language is returned.
     */
    public static Map<String, String> getAllBillFormNameMap() {
        return getAllBillFormNameMapWithApps(null, null);
    }

    /**
     * Returns the localized name of the form with this number, or null when no row matches.
     */
    private static String getDesignFormName(String formId) {

        StringBuilder sql = new StringBuilder(100);
        sql.append("select a.FNAME as name from T_META_FORMDESIGN_L a inner join T_META_FORMDESIGN b on a.FID = b.FID ");
        sql.append("where a.FLOCALEID = '");
        sql.append(Lang.get());
        sql.append("' and b.fnumber = ?");
        try {
            ResultSetHandler<Object> handler = new ResultSetHandler<Object>() {

                @Override
                public String handle(ResultSet rs) throws Exception {
                    String formName = null;
                    try {
                        // Stops at the first row, so if several rows match, the result depends on
                        // the order the database returns them in.
                        while (rs.next()) {
                            formName = rs.getString("name");
                            break;
                        }
                        return formName;
                    } catch (SQLException e) {
                        throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                    }
                }
            };
            return (String) DB.query(DBRoute.meta, sql.toString(), new Object[]{formId}, handler);
        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:%s", new Object[]{e.getMessage(), sql.toString()});
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }
    }

    public static Map<String, String> getAllBillFormNameMapWithApps(List<String> appIds, String special) {

        StringBuilder sql = new StringBuilder(100);
        List<Object> params = new ArrayList<>();
        sql.append("select a.FNAME as name,b.FNumber as number from T_META_FORMDESIGN_L a inner join T_META_FORMDESIGN b on a.FID = b.FID ");
        // The entity join is needed only for the LIKE filter on e.FDATA, so it is added only when
        // special is given.
        if (special != null) {
            sql.append(" left join t_meta_entity e on e.fid = b.fentityid ");
        }
        sql.append("where a.FLOCALEID = '");
        sql.append(Lang.get());
        sql.append("' and b.fmodeltype in('BillFormModel', 'BaseFormModel') ");

        // A null or empty list means no app filter.
        if ((appIds != null) && (appIds.size() > 0)) {
            sql.append(" and b.FBIZAPPID in ");
            sql.append(getQuerySQL(appIds));
            // Values go into params in the same order as their placeholders: app ids first, then
            // the LIKE pattern.
            params.addAll(appIds);
        }
        if (special != null) {
            sql.append(" and e.FDATA LIKE ?");
            // Wrapping in % matches special anywhere in FDATA; "abc" becomes "%abc%".
            params.add("%" + special + "%");
        }

        try {
            ResultSetHandler<Object> handler = new ResultSetHandler<Object>() {

                @Override
                public Map<String, String> handle(ResultSet rs) throws Exception {
                    Map<String, String> map = new HashMap<String, String>();
                    try {
                        while (rs.next()) {
                            // A repeated number overwrites its earlier entry, so the last row read
                            // wins.
                            map.put(rs.getString("number"), rs.getString("name"));
                        }
                        return map;
                    } catch (SQLException e) {
                        throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                    }
                }
            };
            return (Map<String, String>) DB.query(DBRoute.meta, sql.toString(), params.toArray(), handler);
        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:%s", new Object[]{e.getMessage(), sql.toString()});
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }

    }

    /**
     * The inner join drops forms with no entity row; a null or empty set applies no entity-number
     * filter.
     */
    public static Map<String, String> reloadAllForm(Set<String> entitys) {

        StringBuilder sql = new StringBuilder(100);
        List<Object> params = new ArrayList<>();
        sql.append("select a.FNAME as name,b.FNumber as number from T_META_FORMDESIGN_L a inner join T_META_FORMDESIGN b on a.FID = b.FID ");
        sql.append(" inner join t_meta_entity e on e.fid = b.fentityid ");
        sql.append("where a.FLOCALEID = '");
        sql.append(Lang.get());
        sql.append("' and b.fmodeltype in('BillFormModel', 'BaseFormModel') ");

        if ((entitys != null) && (entitys.size() > 0)) {
            sql.append(" and e.Fnumber in ");
            sql.append(getQuerySQL(entitys));
            // Placeholders and values both come from iterating the same set, so the i-th ?
            // receives the i-th value.
            params.addAll(entitys);
        }

        //消除重复记录
        sql.append(" group by b.FNumber, a.fname");

        // The grouping removes identical number-name pairs that the join can repeat; a form with
        // two distinct names still yields two rows, and the map keeps the last.
        try {
            ResultSetHandler<Object> handler = new ResultSetHandler<Object>() {

                @Override
                public Map<String, String> handle(ResultSet rs) throws Exception {
                    Map<String, String> map = new HashMap<String, String>();
                    try {
                        while (rs.next()) {
                            map.put(rs.getString("number"), rs.getString("name"));
                        }
                        return map;
                    } catch (SQLException e) {
                        throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                    }
                }
            };
            return (Map<String, String>) DB.query(DBRoute.meta, sql.toString(), params.toArray(), handler);
        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:%s", new Object[]{e.getMessage(), sql.toString()});
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }
    }

    /**
     * 生成与参数个数相同的占位符列表
     */
    private static String getQuerySQL(List<String> appIds) {

        StringBuilder sb = new StringBuilder();
        sb.append(" (");
        // Three values give " (?,?,?) "; callers invoke this only with a non-empty list.
        for (int i = 0; i < appIds.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        sb.append(") ");
        return sb.toString();
    }

    /**
     * 生成与参数个数相同的占位符列表
     */
    private static String getQuerySQL(Set<String> appIds) {

        StringBuilder sb = new StringBuilder();
        sb.append(" (");
        // Gives the same output as the list version, using a flag because a set has no index.
        boolean isFirst = true;
        for (String appId : appIds) {
            if (!isFirst) {
                sb.append(",");
            }
            if (isFirst) {
                isFirst = false;
            }
            sb.append("?");
        }
        sb.append(") ");
        return sb.toString();
    }

    public static String getFormName(String formId) {

        return getDesignFormName(formId);
    }

    @SdkDeprecated
    public static String getFormNameWithPeriodClose(String formId, String appId) {

        // A label from the period-close configuration takes priority; a form that is unlisted, or
        // listed with a null label, falls back to its design name.
        Map<String, String> periodCloseMap = getPeriodCloseForm(appId);
        String name = periodCloseMap.get(formId);
        if (name == null) {
            name = getFormName(formId);
        }
        return name;
    }

    public static String getOperationName(String formId, String oper) {

        String operName = oper;
        Map<String, String> operMap = getFormOperMap(formId);
        // When the map lacks the key, get returns null and the fallback below returns oper itself,
        // so an unknown "save" comes back as "save".
        if (operMap != null) {
            operName = operMap.get(oper);
        }
        if (operName == null) {
            return oper;
        }

        return operName;
    }

    @SdkDeprecated
    public static String getOperationNameWithVoucher(String formId, String oper) {

        String operName = oper;
        // Both voucher operation keys get the same fixed label without a metadata lookup.
        if (("buildvoucher".equals(oper)) || ("generatevoucher".equals(oper))) {
            operName = IntelAccountingConstant.getGENVOUCHER();
        } else {
            operName = getOperationName(formId, oper);
        }
        return operName;
    }

    public static Map<String, String> getFormOperMap(String formNumber) {

        Map<String, String> operMap = new HashMap<String, String>();
        try {
            // Each entry's name is cast to a map keyed by locale string, and the value for the
            // current locale is stored, which may be null when that locale is absent.
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formNumber);
            for (Map<String, Object> each : ops) {
                Object oper = each.get("key");
                Object name = each.get("name");
                if ((oper != null) && (name != null)) {
                    ((Map) operMap).put(oper.toString(), ((Map) name).get(Lang.get().toString()));
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the entries collected up to that point are returned,
            // possibly none.
            logger.error("获取单据操作异常," + e.getMessage());
        }
        return operMap;
    }

    public static Map<String, String> getPeriodCloseForm(String appID) {

        QFilter[] filters = null;
        // A blank appID queries every period-close configuration; otherwise the id is turned into
        // an app number, which the bizapp filter compares against.
        if (StringUtils.isNotBlank(appID)) {
            String appNumber = BizAppServiceHelp.getAppNumByAppId(appID);
            filters = new QFilter[]{new QFilter("bizapp", "=", appNumber)};
        }
        DynamicObjectCollection cols = QueryServiceHelper.query("fi_closeperiodconf", "bizapp,biztype", filters);
        // A null result becomes an empty map, so callers can call get without a null check.
        if (cols == null) {
            return new HashMap<>();
        }
        Map<String, String> map = new HashMap<>(cols.size());
        for (int i = 0, size = cols.size(); i < size; i++) {
            String formId = cols.get(i).getString("biztype");
            // Forms other than the two period-close bills get no label, so callers fall back to
            // the design name.
            String name = null;
            if ("fa_periodclosebill".equals(formId)) {
                name = IntelAccountingConstant.getMonthCLOSEPRIOD();
            } else {
                if ("fa_periodclose".equals(formId)) {
                    name = IntelAccountingConstant.getCLOSEPRIOD();
                }
            }
            // Each configuration row is stored, even with a null name, and a repeated biztype
            // overwrites the earlier entry.
            map.put(formId, name);
        }
        return map;
    }
}
