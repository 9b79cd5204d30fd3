// Stand-in for the host platform's class kd.bos.form.FormShowParameter.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;

/**
 * What form to show and how: form id, page ids, app ids, caption, open style, close callback and
 * custom parameters.
 */
public class FormShowParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String formId;
	private String pageId;
	private String parentPageId;
	private String parentFormId;
	private String rootPageId;
	private String appId;
	private String serviceAppId;
	private String checkRightAppId;
	private String caption;
	private OperationStatus status;
	private CloseCallBack closeCallBack;
	private OpenStyle openStyle = new OpenStyle();
	private Map<String, Object> customParams = new HashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getParentFormId() {
		return parentFormId;
	}

	public void setParentFormId(String parentFormId) {
		this.parentFormId = parentFormId;
	}

	public String getRootPageId() {
		return rootPageId;
	}

	public void setRootPageId(String rootPageId) {
		this.rootPageId = rootPageId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * This stub has no setters for the service and check-right app ids, so both stay null; the
	 * platform class can set them.
	 */
	public String getServiceAppId() {
		return serviceAppId;
	}

	public String getCheckRightAppId() {
		return checkRightAppId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams;
	}

	/** Config of the form to show, from the form metadata. */
	public FormConfig getFormConfig() {
		return FormMetadataCache.getFormConfig(formId);
	}

	/**
	 * A view of the form for web API work, without a page: initialize(parameter) then gives it
	 * its plug-ins and data model.
	 */
	public IFormView createViewForWebApi() {
		return FormView.create(this);
	}
}
