// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The business apps, from the store's host_app rows {id (text), number}. */
public class BizAppServiceHelp {
    /** The number of the app of that id, or null. */
    public static String getAppNumByAppId(String appId) {
        DynamicObject app = QueryServiceHelper.queryOne("host_app", "number", new QFilter[]{new QFilter("id", "=", appId)});
        return app == null ? null : app.getString("number");
    }

    /** The id of the app of that number, or null. */
    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("host_app", "id", new QFilter[]{new QFilter("number", "=", appNumber)});
        return app == null ? null : app.getString("id");
    }
}
