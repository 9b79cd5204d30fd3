// Stand-in for the host platform's class kd.bos.form.MessageBoxOptions.
package kd.bos.form;

/**
 * Buttons of a confirm box.
 */
public enum MessageBoxOptions {
	OKCancel,
	YesNo
}
