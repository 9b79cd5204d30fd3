// Stand-in for the host platform's class kd.bos.context.OperationContext.
package kd.bos.context;

/**
 * The operation running on the current thread: app, form and operation key.
 */
public class OperationContext {
	private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

	private String appId;
	private String formId;
	private String formName;
	private String opKey;

	public static void set(OperationContext oc) {
		if (oc == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(oc);
		}
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public void setOpKey(String opKey) {
		this.opKey = opKey;
	}
}
