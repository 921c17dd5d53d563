/*
 * Plain stand-in of the host platform: the request context (tenant, account, user, language,
 * trace id) of the current thread. It is a bean, so it can be written to JSON and read back. Each
 * thread sees the context last set on it; a new thread starts with its parent's, and a thread
 * that never had one gets a fresh default context with a new trace id.
 */
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    private String tenantId = "default";
    private String accountId = "default";
    private long currUserId;
    private String userName = "";
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public static RequestContext copy(RequestContext rc) {
        return rc.copy();
    }

    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.tenantId = tenantId;
        rc.accountId = accountId;
        rc.currUserId = currUserId;
        rc.userName = userName;
        rc.lang = lang;
        rc.traceId = traceId;
        return rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
