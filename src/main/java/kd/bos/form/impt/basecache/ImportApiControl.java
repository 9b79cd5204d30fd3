/*
 * Owns the conversion context for importing into one data model, along with the base data property
 * cache built on that context. The non-deprecated constructor leaves the cache unset, so
 * getBasedataPropCache returns null until initForSingleBatch runs. Each initForSingleBatch call
 * builds a new cache from that batch's metadata and clears the context's per-bill state.
 * beginNewBill resets the main organization and error information before each bill, and the
 * remaining methods pass settings through to the context.
 */
package kd.bos.form.impt.basecache;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.permission.api.HasPermDimObjResult;

public class ImportApiControl {
	private final IDataModel model;
	private final ModelEventProxy modelEventProxy;
    /**
     * Set only by the deprecated constructor, as is metadataContext.
     */
    private PKFieldProp pkFieldProp;
	private final ApiPropConverterContextPlus apiPropConverterContext;
	private BasedataPropCache basedataPropCache;
    private MetadataContext metadataContext;

	@Deprecated
    public ImportApiControl(MetadataContext metadataContext, IDataModel model, Map<BasedataItem, Object> basePKs, Map<String, Map<Object, DynamicObject>> baseObjs) {
        this.metadataContext = metadataContext;
    	this.model = model;
		// The event proxy is fetched from the model's services and shared with the context.
		this.modelEventProxy = model.getService(ModelEventProxy.class);
        this.apiPropConverterContext = new ApiPropConverterContextPlus(this.model, this.modelEventProxy, basePKs, baseObjs);
        this.pkFieldProp = (PKFieldProp) this.model.getDataEntityType().getPrimaryKey();
        this.basedataPropCache = new BasedataPropCache(metadataContext, this.apiPropConverterContext, this.pkFieldProp);
    }

	public ImportApiControl(IDataModel model,Map<BasedataItem, Object> basePKs, Map<String, Map<Object, DynamicObject>> baseObjs) {
		this.model = model;
		this.modelEventProxy = model.getService(ModelEventProxy.class);
		this.apiPropConverterContext = new ApiPropConverterContextPlus(this.model, this.modelEventProxy, basePKs, baseObjs);
	}

	public void initForSingleBatch(MetadataContext metadataContext) {
		// The primary key property is read again from the model on each call.
		PKFieldProp pkFieldProp = (PKFieldProp) model.getDataEntityType().getPrimaryKey();
		this.basedataPropCache = new BasedataPropCache(metadataContext, apiPropConverterContext, pkFieldProp);
		// Per-bill maps from the previous batch are dropped; the base key and object maps passed
		// at construction are kept.
		apiPropConverterContext.clear();
	}

	public void setHasPermResult(HasPermDimObjResult hasPermResult) {
		this.apiPropConverterContext.setHasPermResult(hasPermResult);
    }

	public void setImportMode(boolean importMode) {
		this.apiPropConverterContext.setImportMode(importMode);
	}

	public Map<BasedataItem, Object> getBasePKs(){
        return this.apiPropConverterContext.getBasePKs();
    }

    public Map<String, Map<Object, DynamicObject>> getBaseObjs(){
        return this.apiPropConverterContext.getBaseObjs();
    }
	@Deprecated
	public void beginNewBill() {
		this.apiPropConverterContext.setMainOrgId(null);
		this.apiPropConverterContext.clearErrorInfos();
	}

	public void beginNewBill(int rowNum) {
		// Resets the base main organization; an organization already recorded for the current bill
		// is kept, because the context stores only the first non-null value for each bill.
		this.apiPropConverterContext.setMainOrgId(null);
		this.apiPropConverterContext.clearErrorInfos();
		// Unlike the deprecated overload, this one also records the bill's row index on the
		// context.
		this.apiPropConverterContext.setEntityExcelRowIndex(rowNum);
	}

	public BasedataPropCache getBasedataPropCache(){
		return this.basedataPropCache;
	}

	public void setRowMappers(List<ImportBillData> rowMappers) {
		this.apiPropConverterContext.setImportBillDatas(rowMappers);
	}

	public ApiPropConverterContextPlus getApiPropConverterContext() {
		return this.apiPropConverterContext;
	}

	public void setFormShowParameterAppId(String formShowParameterAppId) {
		this.apiPropConverterContext.setFormShowParameterAppId(formShowParameterAppId);
	}
}
