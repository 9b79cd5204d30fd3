// Stand-in for the host platform's class kd.bos.context.RequestContext.
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The context of the current request, held per thread: user, org, tenant, account and language.
 * Worker threads get a copy through copyAndSet.
 */
public class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String userId = "0";
	private long orgId;
	private String tenantId = "";
	private String accountId = "";
	private Long bizPartnerId;
	private Lang lang = Lang.zh_CN;
	private String clientFullContextPath = "";

	/** The context of this thread, or null when none is set. */
	public static RequestContext get() {
		return CURRENT.get();
	}

	/** The context of this thread; a new default one is set when none is. */
	public static RequestContext getOrCreate() {
		RequestContext rc = CURRENT.get();
		if (rc == null) {
			rc = new RequestContext();
			CURRENT.set(rc);
		}
		return rc;
	}

	public static void set(RequestContext rc) {
		if (rc == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(rc);
		}
	}

	/** Sets a copy of the given context on this thread and returns the copy. */
	public static RequestContext copyAndSet(RequestContext rc) {
		RequestContext copy = null;
		if (rc != null) {
			copy = new RequestContext();
			copy.userId = rc.userId;
			copy.orgId = rc.orgId;
			copy.tenantId = rc.tenantId;
			copy.accountId = rc.accountId;
			copy.bizPartnerId = rc.bizPartnerId;
			copy.lang = rc.lang;
			copy.clientFullContextPath = rc.clientFullContextPath;
		}
		set(copy);
		return copy;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getCurrUserId() {
		return Long.parseLong(userId);
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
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

	public Long getBizPartnerId() {
		return bizPartnerId;
	}

	public void setBizPartnerId(Long bizPartnerId) {
		this.bizPartnerId = bizPartnerId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public String getClientFullContextPath() {
		return clientFullContextPath;
	}

	public void setClientFullContextPath(String clientFullContextPath) {
		this.clientFullContextPath = clientFullContextPath;
	}
}
