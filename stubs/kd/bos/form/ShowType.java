// Stand-in for the host platform's class kd.bos.form.ShowType.
package kd.bos.form;

/**
 * How a form is opened.
 */
public enum ShowType {
	/**
	 * This stub has only three of the platform's show types.
	 */
	Modal,
	MainNewTabPage,
	InCurrentForm
}
