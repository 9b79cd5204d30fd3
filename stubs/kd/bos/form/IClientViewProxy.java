// Stand-in for the host platform's class kd.bos.form.IClientViewProxy.
package kd.bos.form;

/**
 * Actions sent to the client of a view.
 */
public interface IClientViewProxy {

	void addAction(String actionName, Object param);

	void invokeControlMethod(String key, String methodName, Object... args);

	void preInvokeControlMethod(String key, String methodName, Object... args);
}
