// Stand-in for the host platform's class kd.sdk.module.Module.
package kd.sdk.module;

/** Marks a class describing an SDK module. */
public interface Module {
}
