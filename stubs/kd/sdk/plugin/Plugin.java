// Stand-in for the host platform's class kd.sdk.plugin.Plugin.
package kd.sdk.plugin;

/** Marks a plug-in class of the SDK. */
public interface Plugin {
}
