package kd.bos.utils;

import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.impt.ApiServiceLocalCache;

/**
 * Builds the views that import runs on without a page: the show parameter of a bill form and a
 * blank data entity with the form's default values.
 */
public class ImportCreateViewUtil {

	private ImportCreateViewUtil() {
	}

	/**
	 * Show parameter for a new bill of the form, as used to create a view for web API work.
	 */
	public static FormShowParameter createShowParameter(String formId) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.setStatus(OperationStatus.ADDNEW);
		return parameter;
	}

	/**
	 * Returns a clone of a blank data entity for the model's entity, so the template is never
	 * changed by row data. The given template is used when there is one; otherwise, with useCache,
	 * the one cached per entity, org and user; otherwise a new one is created through the model,
	 * which leaves it on the model. A template of an older metadata version is not used.
	 */
	public static DynamicObject getBlankDataEntity(IDataModel model, DynamicObject blankDataEntity, boolean useCache) {
		String entityName = model.getDataEntityType().getName();
		// Cached templates are keyed by entity, org and user, so no template is shared across orgs
		// or users.
		String orgId = String.valueOf(RequestContext.get().getOrgId());
		String userId = RequestContext.get().getUserId();
		DynamicObject template = blankDataEntity;
		// A given template wins even when useCache is set, and it is never put into the cache.
		if (template == null && useCache) {
			template = ApiServiceLocalCache.getBlankDataEntity(entityName, orgId, userId);
		}
		// A template built for another metadata version is dropped. With useCache, the rebuilt one
		// replaces it in the cache.
		if (template != null && !StringUtils.equals(template.getDataEntityType().getVersion(), model.getDataEntityType().getVersion())) {
			template = null;
		}
		if (template == null) {
			// createNewData replaces the model's data, and the template stays the model's own
			// entity. That is why only a clone is returned.
			model.createNewData();
			template = model.getDataEntity();
			if (useCache) {
				ApiServiceLocalCache.putBlankDataEntity(entityName, orgId, userId, template);
			}
		}
		DynamicObject dataEntity = (DynamicObject) OrmUtils.clone(template, false, true);
		// The create date of a reused template would be stale.
		for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
			if (property instanceof CreateDateProp) {
				property.setValue(dataEntity, new Date());
				break;
			}
		}
		return dataEntity;
	}
}
