// Stand-in for the host platform's class kd.bos.entity.tree.SuffixIconProps.
package kd.bos.entity.tree;

import java.util.List;

/**
 * The icons shown after the text of a tree node, and how they are shown.
 */
public class SuffixIconProps {

	private List<SuffixIcon> suffixIcons;
	private int suffixIconShowType;

	public SuffixIconProps() {
	}

	public List<SuffixIcon> getSuffixIcons() {
		return suffixIcons;
	}

	public void setSuffixIcons(List<SuffixIcon> suffixIcons) {
		this.suffixIcons = suffixIcons;
	}

	public int getSuffixIconShowType() {
		return suffixIconShowType;
	}

	public void setSuffixIconShowType(int suffixIconShowType) {
		this.suffixIconShowType = suffixIconShowType;
	}
}
