/*
 * Immutable arguments given to each extension plugin when it builds a template filter: the
 * imported entity and the current form.
 */
package kd.bos.imp.events;

/**
 * 取引入模板自定义过滤条件的参数：引入的业务对象与当前表单
 */
public class TemplateFilterArgs {

	private final String entityId;
	private final String formId;

	public TemplateFilterArgs(String entityId, String formId) {
		this.entityId = entityId;
		this.formId = formId;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getFormId() {
		return formId;
	}
}
