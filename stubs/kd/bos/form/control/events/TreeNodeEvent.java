// Stand-in for the host platform's class kd.bos.form.control.events.TreeNodeEvent.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A click on, or query of, a tree node.
 */
public class TreeNodeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private Object parentNodeId;
	private Object nodeId;

	public TreeNodeEvent(Object source) {
		super(source);
	}

	public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
		super(source);
		this.parentNodeId = parentNodeId;
		this.nodeId = nodeId;
	}

	public Object getNodeId() {
		return nodeId;
	}

	public void setNodeId(Object nodeId) {
		this.nodeId = nodeId;
	}
}
