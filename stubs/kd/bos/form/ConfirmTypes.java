// Stand-in for the host platform's class kd.bos.form.ConfirmTypes.
package kd.bos.form;

/**
 * Kind of a confirm box.
 */
public enum ConfirmTypes {
	Default
}
