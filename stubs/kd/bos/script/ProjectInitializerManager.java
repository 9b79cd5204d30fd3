// Stand-in for the host platform's class kd.bos.script.ProjectInitializerManager.
package kd.bos.script;

public class ProjectInitializerManager {
	/** Whether script plug-ins run with the debugger: the property "script.engine.autoDebug". */
	public static boolean getEngineAutoDebug() {
		return Boolean.getBoolean("script.engine.autoDebug");
	}
}
