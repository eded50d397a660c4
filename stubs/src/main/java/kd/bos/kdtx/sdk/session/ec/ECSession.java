// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;

/**
 * An eventual-consistency transaction: the other apps' services registered between begin and
 * commit run after the commit. No other app runs here, so commit queues each registered call in
 * ECServiceHelper's queue ("name/businessType info -> cloud/app/service param keys"), and rollback
 * drops them. The unfinished transactions that TxCheckUtil finds are the host's rows, not sessions.
 */
public class ECSession {
    private final String name;
    private String businessType;
    private List<String> businessInfo = new ArrayList<>();
    private final List<String> registered = new ArrayList<>();
    private boolean begun;

    public ECSession(String name) {
        this.name = name;
    }

    /** The database route of the local transaction; one database here. */
    public void setDbRoute(DBRoute route) {
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public void setBusinessInfo(List<String> businessInfo) {
        this.businessInfo = businessInfo;
    }

    public void begin() {
        begun = true;
        registered.clear();
    }

    /** Registers a call of the service of the app, with its parameter, to run after the commit. */
    public void register(String cloudId, String appId, String serviceName, Object param, Object extParam,
            List<String> keys) {
        if (!begun) {
            throw new IllegalStateException("Session " + name + " registers " + serviceName + " before begin");
        }
        registered.add(cloudId + "/" + appId + "/" + serviceName + " " + JSON.toJSONString(param) + " " + keys);
    }

    public void commit() {
        for (String call : registered) {
            ECServiceHelper.getQueued().add(name + "/" + businessType + " " + businessInfo + " -> " + call);
        }
        registered.clear();
        begun = false;
    }

    public void rollback() {
        registered.clear();
        begun = false;
    }
}
