// Stand-in for the host platform's class kd.bos.entity.tree.SuffixIcon.
package kd.bos.entity.tree;

/**
 * An icon shown after the text of a tree node.
 */
public class SuffixIcon {

	private String id;
	private String name;
	private String color;

	public SuffixIcon() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The icon font name. */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
