// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.context;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.lang.Lang;

/**
 * Who the current request runs as, one per thread. A thread that has none gets a fresh one with
 * the defaults: user 1, tenant "host", account "host", a new trace id and no language. The host
 * pools hand a copy of the submitting thread's context to their workers.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long userId = 1L;
    private String tenantId = "host";
    private String accountId = "host";
    private String traceId = Long.toHexString(ThreadLocalRandom.current().nextLong());
    private Lang lang;

    private RequestContext() {
    }

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        if (context == null) {
            context = new RequestContext();
            CURRENT.set(context);
        }
        return context;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Host side: installs the context of the current thread; null drops it. */
    public static void set(RequestContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    /** Host side: a copy with the same values, to be installed on another thread. */
    public RequestContext copy() {
        RequestContext copy = new RequestContext();
        copy.userId = userId;
        copy.tenantId = tenantId;
        copy.accountId = accountId;
        copy.traceId = traceId;
        copy.lang = lang;
        return copy;
    }

    public long getCurrUserId() {
        return userId;
    }

    /** The user id as text, e.g. "1". */
    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Lang getLang() {
        return lang;
    }

    /** Host side: the user the request runs as. */
    public void setUserId(long userId) {
        this.userId = userId;
    }

    /** Host side: the tenant of the request. */
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /** Host side: the data-centre account of the request; cache keys are scoped by it. */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /** Host side: the language of the request. */
    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
