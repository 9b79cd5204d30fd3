// Stand-in for the host platform's class kd.bos.form.FormConfig.
package kd.bos.form;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Runtime config of a form: its caption, the entity it edits and its app.
 */
public class FormConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String entityTypeId;
	private final LocaleString caption;
	private final String appId;

	public FormConfig(String entityTypeId, LocaleString caption, String appId) {
		this.entityTypeId = entityTypeId;
		this.caption = caption;
		this.appId = appId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public String getAppId() {
		return appId;
	}
}
