/*
 * Extends the API property conversion context so that state gathered while converting is kept
 * separately for each ImportBillData. The caller selects a bill with setCurrentImportBillData.
 * After that, setMainOrgId and getMainOrgId use a main organization recorded for that bill, and
 * the ByImportBill getters lazily create that bill's maps of base data keys, search values and
 * search primary keys. clear drops all of this per-bill state, while the organization info map is
 * left in place.
 */
package kd.bos.form.impt.basecache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.operate.imptapi.ApiPropConvertContext;
import kd.bos.form.operate.webapi.BizBasedataPk;

/**
 * 一些控制参数，其中有一些为了控制在一个ImportBillData中产生多个实体数据，比如单据体可以存在多个映射到不同实体的情形
 *
 */
public class ApiPropConverterContextPlus extends ApiPropConvertContext {
	private List<ImportBillData> importBillDatas;
	private ImportBillData currentImportBillData;
	// 每个导入单据对应的主组织
	private final Map<ImportBillData, Long> mainOrgIdAtImportBill = new HashMap<>();
	/**
	 * Holds, for each bill, the search values grouped by base data item.
	 */
	private final Map<ImportBillData, Map<BasedataItem, Set<String>>> searchItemsAtImportBill = new HashMap<>();
	private final Map<ImportBillData, Map<BasedataEntityType, Set<Object>>> searchPKsAtImportBill = new HashMap<>();
	private final Map<ImportBillData, Map<BasedataItem, Object>> basePKsAtImportBill = new HashMap<>();
	private final Map<ImportBillData, Map<BasedataItem, BizBasedataPk>> bizBasePKsAtImportBill = new HashMap<>();
	/**
	 * Keyed by organization id; clear does not empty it, so its entries last across batches.
	 */
	private final Map<Long, Map<String, String>> orgInfoMap = new HashMap<>();

	public ApiPropConverterContextPlus(IDataModel model, ModelEventProxy modelEventProxy, Map<BasedataItem, Object> basePKs, Map<String, Map<Object, DynamicObject>> baseObjs) {
		super(model, modelEventProxy, basePKs, baseObjs);
	}

	@Override
	public void setMainOrgId(Long mainOrgId) {
		// The base value is always updated. For the per-bill record, putIfAbsent keeps the first
		// non-null value, and a null recorded first is replaced by the next non-null call; with no
		// current bill, the entry goes under the null key.
		super.setMainOrgId(mainOrgId);
		// 只记录当前导入单据首次设置的主组织
		mainOrgIdAtImportBill.putIfAbsent(this.currentImportBillData, mainOrgId);
	}

	@Override
	public Long getMainOrgId() {
		// Prefers the current bill's organization and falls back to the base value when there is
		// no current bill or nothing is recorded for it.
		if (currentImportBillData != null) {
			Long orgId = mainOrgIdAtImportBill.get(currentImportBillData);
			if (orgId != null) {
				return orgId;
			}
		}
		return super.getMainOrgId();
	}

	public Map<BasedataItem, Object> getBasePksByImportBill(ImportBillData importBillData) {
		// Each of these getters creates and registers an empty map on first access, so callers can
		// add to the returned map directly.
		return getBasePKsAtImportBill().computeIfAbsent(importBillData, s -> new HashMap<>());
	}

	public Map<BasedataItem, BizBasedataPk> getBizBasePksByImportBill(ImportBillData importBillData) {
		return getBizBasePKsAtImportBill().computeIfAbsent(importBillData, s -> new HashMap<>());
	}

	public Map<BasedataItem, Set<String>> getSearchItemByImportBill(ImportBillData importBillData) {
		return getSearchItemsAtImportBill().computeIfAbsent(importBillData, s -> new HashMap<>());
	}

	public Map<BasedataEntityType, Set<Object>> getSearchPksByImportBill(ImportBillData importBillData) {
		return getSearchPKsAtImportBill().computeIfAbsent(importBillData, s -> new HashMap<>());
	}

	public Map<ImportBillData, Map<BasedataItem, Object>> getBasePKsAtImportBill() {
		return basePKsAtImportBill;
	}

	public Map<ImportBillData, Map<BasedataItem, BizBasedataPk>> getBizBasePKsAtImportBill() {
		return bizBasePKsAtImportBill;
	}

	public Map<ImportBillData, Map<BasedataItem, Set<String>>> getSearchItemsAtImportBill() {
		return searchItemsAtImportBill;
	}

	public Map<ImportBillData, Map<BasedataEntityType, Set<Object>>> getSearchPKsAtImportBill() {
		return searchPKsAtImportBill;
	}

	public void setCurrentImportBillData(ImportBillData currentImportBillData) {
		this.currentImportBillData = currentImportBillData;
	}

	public void setImportBillDatas(List<ImportBillData> importBillDatas) {
		this.importBillDatas = importBillDatas;
	}

	public Map<Long, Map<String, String>> getOrgInfoMap() {
		return orgInfoMap;
	}

	public void clear() {
		// Only the per-bill maps are reset; orgInfoMap and the inherited state are left as they
		// are.
		this.mainOrgIdAtImportBill.clear();
		this.searchItemsAtImportBill.clear();
		this.searchPKsAtImportBill.clear();
		this.basePKsAtImportBill.clear();
		this.bizBasePKsAtImportBill.clear();
	}
}
