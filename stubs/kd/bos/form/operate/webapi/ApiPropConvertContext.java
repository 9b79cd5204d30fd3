// Stand-in for the host platform's class kd.bos.form.operate.webapi.ApiPropConvertContext.
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermDimObjResult;

/**
 * State shared by the web API property converters of one request: the model, the base data pks
 * and objects found, the errors, and the options of the request.
 */
public class ApiPropConvertContext {

	private final IDataModel model;
	private final ModelEventProxy modelEventProxy;
	private final Map<BasedataItem, Object> basePKs;
	private final Map<String, Map<Object, DynamicObject>> baseObjs;
	private final Map<BasedataItem, BizBasedataPk> bizBasePKs = new LinkedHashMap<>();
	private final List<String> errorInfos = new ArrayList<>();
	private HasPermDimObjResult hasPermResult;
	private boolean importMode;
	private Set<String> needUpdateFields;
	private List<String> dataConvertOrder;
	private boolean checkImportable;
	private Long mainOrgId;
	private FieldControlRules fieldControlRules;
	private Optional<List<Long>> mainOrgSuperiorOrgs;
	private boolean cacheMainOrgSuperiorOrgs;

	public ApiPropConvertContext(IDataModel model, ModelEventProxy modelEventProxy, Map<BasedataItem, Object> basePKs,
			Map<String, Map<Object, DynamicObject>> baseObjs) {
		this.model = model;
		this.modelEventProxy = modelEventProxy;
		this.basePKs = basePKs;
		this.baseObjs = baseObjs;
	}

	public Map<BasedataItem, BizBasedataPk> getBizBasePKs() {
		return this.bizBasePKs;
	}

	public List<String> getErrorInfos() {
		return this.errorInfos;
	}

	public void setHasPermResult(HasPermDimObjResult hasPermResult) {
		this.hasPermResult = hasPermResult;
	}

	public void setImportMode(boolean importMode) {
		this.importMode = importMode;
	}

	public void setNeedUpdateFields(Set<String> needUpdateFields) {
		this.needUpdateFields = needUpdateFields;
	}

	public void setDataConvertOrder(List<String> dataConvertOrder) {
		this.dataConvertOrder = dataConvertOrder;
	}

	public void setCheckImportable(boolean checkImportable) {
		this.checkImportable = checkImportable;
	}

	public void setMainOrgId(Long mainOrgId) {
		this.mainOrgId = mainOrgId;
	}

	public void setFieldControlRules(FieldControlRules fieldControlRules) {
		this.fieldControlRules = fieldControlRules;
	}

	public void setMainOrgSuperiorOrgs(Optional<List<Long>> mainOrgSuperiorOrgs) {
		this.mainOrgSuperiorOrgs = mainOrgSuperiorOrgs;
	}

	public void setCacheMainOrgSuperiorOrgs(boolean cacheMainOrgSuperiorOrgs) {
		this.cacheMainOrgSuperiorOrgs = cacheMainOrgSuperiorOrgs;
	}
}
