// Stand-in for the host platform's class kd.bos.form.FormMetadataCache.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.metadata.dao.MetadataDao;

/**
 * Form metadata by form id, read from the form data files (MetadataDao).
 */
public class FormMetadataCache {

	private FormMetadataCache() {
	}

	/** The config of the form: its entity ("entityId", else the form id), caption and app; null when unknown. */
	public static FormConfig getFormConfig(String formId) {
		JSONObject form = MetadataDao.readForm(formId);
		if (form == null) {
			return null;
		}
		String entityId = form.getString("entityId");
		return new FormConfig(entityId != null ? entityId : formId, new LocaleString(form.getString("caption")),
				form.getString("appId"));
	}

	/**
	 * The web API of an operation of the entity: a new instance of the class named by the
	 * operation's "webApi" in the data file, with the operation key as its number; null when the
	 * operation names none.
	 */
	public static AbstractOperateWebApi getFormOperationApi(String entityTypeId, String operationKey) {
		JSONObject op = MetadataDao.getOperation(MetadataDao.readForm(entityTypeId), operationKey);
		if (op == null || op.getString("webApi") == null) {
			return null;
		}
		AbstractOperateWebApi api = (AbstractOperateWebApi) TypesContainer.createInstance(op.getString("webApi"));
		api.setOperationNumber(operationKey);
		return api;
	}
}
