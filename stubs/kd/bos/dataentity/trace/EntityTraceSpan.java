// Stand-in for the host platform's class kd.bos.dataentity.trace.EntityTraceSpan.
package kd.bos.dataentity.trace;

/**
 * A trace span; closing it ends the span. Tracing is not collected here.
 */
public class EntityTraceSpan implements AutoCloseable {

	private final String type;
	private final String name;

	public EntityTraceSpan(String type, String name) {
		this.type = type;
		this.name = name;
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return type + "." + name;
	}
}
