// Stand-in for the host platform's class kd.bos.form.MessageBoxLink.
package kd.bos.form;

import java.io.Serializable;

/**
 * A link shown inside a message text, at the placeholder with the given index.
 */
public class MessageBoxLink implements Serializable {

	private static final long serialVersionUID = 1L;

	private int index;
	private String url;
	private String text;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
