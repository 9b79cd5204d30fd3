// Stand-in for the host platform's class kd.bos.form.plugin.IFormPlugin.
package kd.bos.form.plugin;

/**
 * A plug-in of a form view.
 */
public interface IFormPlugin {
}
