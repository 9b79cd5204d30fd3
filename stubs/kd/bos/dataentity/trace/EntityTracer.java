// Stand-in for the host platform's class kd.bos.dataentity.trace.EntityTracer.
package kd.bos.dataentity.trace;

/**
 * Starts trace spans. Tracing is not collected here.
 */
public class EntityTracer {

	private EntityTracer() {
	}

	public static EntityTraceSpan create(String type, String name) {
		return new EntityTraceSpan(type, name);
	}
}
