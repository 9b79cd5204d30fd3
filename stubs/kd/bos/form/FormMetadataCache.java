// Stand-in for the host platform's class kd.bos.form.FormMetadataCache.
package kd.bos.form;

import kd.bos.form.operate.webapi.AbstractOperateWebApi;

/**
 * Form metadata by form id. The form data files are read by the stand-in runtime; until it
 * exists no form is known.
 */
public class FormMetadataCache {

	private FormMetadataCache() {
	}

	public static FormConfig getFormConfig(String formId) {
		return null;
	}

	public static AbstractOperateWebApi getFormOperationApi(String entityTypeId, String operationKey) {
		return null;
	}
}
