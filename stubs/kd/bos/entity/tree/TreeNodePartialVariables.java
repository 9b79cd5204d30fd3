// Stand-in for the host platform's class kd.bos.entity.tree.TreeNodePartialVariables.
package kd.bos.entity.tree;

/**
 * The settings to change on one shown tree node, known by its id.
 */
public class TreeNodePartialVariables {

	private String id;
	private SuffixIconProps suffixIconProps;

	public TreeNodePartialVariables() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public SuffixIconProps getSuffixIconProps() {
		return suffixIconProps;
	}

	public void setSuffixIconProps(SuffixIconProps suffixIconProps) {
		this.suffixIconProps = suffixIconProps;
	}
}
