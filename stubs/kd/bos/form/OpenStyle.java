// Stand-in for the host platform's class kd.bos.form.OpenStyle.
package kd.bos.form;

/**
 * Open style of a form to show.
 */
public class OpenStyle {

	private ShowType showType;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
}
