// Stand-in for the host platform's class kd.bos.form.control.Control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/**
 * A control of a form: its key, the view it belongs to and its click listeners. The host hands
 * the user's clicks and uploads to the listeners through click() and upload(urls).
 */
public class Control {

	private String key;
	private IFormView view;
	private final List<ClickListener> clickListeners = new ArrayList<>();
	/** Upload listeners, for the kinds of control that take uploads. */
	protected final List<UploadListener> uploadListeners = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	/** A click by the user: beforeClick to the listeners, then click unless one cancelled it. */
	public void click() {
		BeforeClickEvent before = new BeforeClickEvent(this);
		for (ClickListener listener : new ArrayList<>(clickListeners)) {
			listener.beforeClick(before);
		}
		if (before.isCancel()) {
			return;
		}
		EventObject evt = new EventObject(this);
		for (ClickListener listener : new ArrayList<>(clickListeners)) {
			listener.click(evt);
		}
	}

	/**
	 * Files uploaded by the user (urls of the file service): beforeUpload with the file infos
	 * (name, url), then upload and afterUpload with the urls, the key of the control as callback key.
	 */
	public void upload(String... urls) {
		List<Map<String, Object>> infos = new ArrayList<>();
		for (String url : urls) {
			Map<String, Object> info = new HashMap<>();
			info.put("name", url.substring(url.lastIndexOf('/') + 1));
			info.put("url", url);
			infos.add(info);
		}
		BeforeUploadEvent before = new BeforeUploadEvent(this, infos);
		for (UploadListener listener : new ArrayList<>(uploadListeners)) {
			listener.beforeUpload(before);
		}
		UploadEvent evt = new UploadEvent(this, urls, key);
		for (UploadListener listener : new ArrayList<>(uploadListeners)) {
			listener.upload(evt);
		}
		for (UploadListener listener : new ArrayList<>(uploadListeners)) {
			listener.afterUpload(evt);
		}
	}
}
