/*
 * A single boolean, written to and read from JSON through the fireplugin field by
 * ImportEntryOperateParamPlugin.
 */
package kd.bos.form.plugin.importentry;

public class ImportEntryParameter {
    private boolean firePlugin;

    public boolean isFirePlugin() {
        return firePlugin;
    }

    public void setFirePlugin(boolean firePlugin) {
        this.firePlugin = firePlugin;
    }
}
