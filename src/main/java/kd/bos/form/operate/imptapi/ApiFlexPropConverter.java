/*
 * Converts the flex field values of API import rows into values the model can store, in two
 * phases. While rows are parsed, each row's raw flex value is grouped under the base data item
 * that the flex field's base property points to. When parsing ends, the base data objects are
 * taken from the context and their flex entity types are read into baseFlexEntityTypes. The
 * dimension values are then preloaded in batched queries per entity and search key, followed by
 * one bulk flex value read. On set, getFlexValue resolves the row's base object and its flex
 * entity type, rewrites number keys to names, and asks the FlexValueReader for the final value;
 * KDBizException failures become row errors.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.webapi.FlexBasedataItem;
import kd.bos.form.operate.webapi.FlexEntityTypeReader;
import kd.bos.form.operate.webapi.FlexValueBasedataItem;
import kd.bos.form.operate.webapi.FlexValueCacheKey;
import kd.bos.form.operate.webapi.FlexValueReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * convert flex property
 *
 */
class ApiFlexPropConverter extends ApiPropConverter {

	private final static Log log = LogFactory.getLog(ApiFlexPropConverter.class);

	private static final String flex_log_out = "flex.log.out";
	/**
	 * Read from the flex.log.out system property when the class loads, and read again from that
	 * property whenever the configuration listener fires; when true, getFlexValue logs each base
	 * object pk before it resolves the flex entity type.
	 */
	private static boolean enableOutLog = false;

	static {
		enableOutLog = Boolean.parseBoolean(System.getProperty(flex_log_out));
		ConfigurationUtil.observeChange(flex_log_out, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				enableOutLog = Boolean.parseBoolean(System.getProperty(flex_log_out));
			}
		});
	}

	private static final String NUMBER = "number";


	private static final String BOS_IMPORT = "bos-import";

	private static final String FLEXTYPE = "flextype";

	/**
	 * Built in setContext from the model's entity type name, so setContext must run before
	 * endParseValue or getFlexValue use it.
	 */
	private FlexEntityTypeReader flexEntityTypeReader;
	/**
	 * Created lazily by getFlexValueReader, or injected through setFlexValueReader.
	 */
	private FlexValueReader flexValueReader;
	/**
	 * Flex entity types keyed by base data pk; filled in endParseValue and looked up per row in
	 * getFlexValue. Entries are only added here, so they build up across batches.
	 */
	Map<Object, FlexEntityType> baseFlexEntityTypes = new HashMap<>();

	/**
	 * Each referenced base data item maps to the raw flex values of every row that points to it.
	 * Items that are equal share one list. The map is emptied at the end of endParseValue.
	 */
	private final Map<BasedataItem, List<Object>> baseItems = new HashMap<>();

	@Override
	public void setContext(ApiPropConvertContext context) {
		super.setContext(context);
		this.flexEntityTypeReader = new FlexEntityTypeReader(context.getModel().getDataEntityType().getName());
	}

	public FlexProp getFlexProp() {
		return (FlexProp) super.getProp();
	}

	@Override
	public int getConvertSeq() {
		return ApiPropConvertSeq.FlexProp.getValue();
	}

	@Override
	public void beginParseValue(RowMapper rowMapper, Object value) {
		FlexProp fp = getFlexProp();
		Object val = rowMapper.getValueFromSourceObj(fp.getBasePropertyKey(), false);
		ApiBasedataPropConverter basePropConverter = (ApiBasedataPropConverter) getContext()
				.getPropConverter(fp.getBasePropertyKey());
		BasedataItem bi = basePropConverter.buildBasedataItem(rowMapper, val);
		// If the base converter cannot build an item, a map value carrying an "id" still yields a
		// FlexBasedataItem, so the row can take part in the preload.
		bi = tryBuildFlexBasedataItemIfNull(bi, basePropConverter, rowMapper, val);
		Object flexValue = rowMapper.getValueFromSourceObj(fp.getName(), false);
		// Rows with no flex value or no resolvable base item are left out of the preload.
		if (flexValue == null || bi == null) {
			return;
		}
		List<Object> flexValues = baseItems.get(bi);
		if (flexValues == null) {
			flexValues = new ArrayList<>();
			baseItems.put(bi, flexValues);
		}
		flexValues.add(flexValue);
	}

	private BasedataItem tryBuildFlexBasedataItemIfNull(BasedataItem bi,
														ApiBasedataPropConverter basePropConverter, RowMapper rowMapper, Object val) {
		if (bi != null) {
			return bi;
		}
		// Only a map value containing "id" gets a fallback item; for example
		// {"id":"9","number":"A01"} yields an item whose pk is "9", while a plain string gives
		// null.
		if (!(val instanceof Map)) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) val;
		if (map.containsKey("id")) {
			return createFlexBasedataItem(basePropConverter, rowMapper, val);
		}
		return null;
	}

	private FlexBasedataItem createFlexBasedataItem(ApiBasedataPropConverter basePropConverter,
			RowMapper rowMapper, Object val) {
		if (!(val instanceof Map)) {
			return null;
		}
		BasedataEntityType bdType = basePropConverter.getRefBDType(rowMapper);
		if (bdType == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) val;
		String importprop = map.get("importprop");
		String dataType;
		// With no importprop, the code searches by "number" when that key is present and by "name"
		// otherwise; the chosen key is mapped to a field through convertDefaultImportProp on the
		// base property's type.
		if (StringUtils.isBlank(importprop)) {
			importprop = map.containsKey(NUMBER) ? NUMBER : "name";
			BasedataEntityType refPropType = (BasedataEntityType)basePropConverter.getBasedataProp().getComplexType();
			dataType = basePropConverter.convertDefaultImportProp(refPropType, importprop);
		} else {
			dataType = importprop;
		}
		// The value is read after importprop has been replaced, so {"number":"A01"} searches for
		// "A01".
		String searchValue = map.get(importprop);
		MasterBasedataProp masterIdProp = null;
		BasedataEntityType refMasterType = null;
		// For a masterid type of 2, the search goes through the master property, so the key
		// becomes that property's name, a dot, and the data type field.
		if (bdType.getMasteridType() == 2) {
			masterIdProp = (MasterBasedataProp) bdType.findProperty(bdType.getMasteridPropName());
			if (masterIdProp != null) {
				refMasterType = (BasedataEntityType) masterIdProp.getComplexType();
			}
		}
		String searchKey;
		if (refMasterType == null) {
			searchKey = dataType;
		} else {
			searchKey = masterIdProp.getName() + "." + dataType;
		}
		// A blank search key gives no item, and the row is then skipped by beginParseValue.
		if (StringUtils.isBlank(searchKey)) {
			return null;
		}
		Long useOrgId = basePropConverter.getUseOrgId(rowMapper);
		FlexBasedataItem item = new FlexBasedataItem(basePropConverter.getProp().getName(), bdType.getName(), bdType,
				useOrgId, searchKey, searchValue);
		// The raw id string from the input is kept, and endParseValue and preLoadFlexData use it
		// in place of the context's basePKs lookup.
		item.setPkId(map.get("id"));
		return item;
	}

	@Override
	public void endParseValue() {
		BasedataEntityType bt = getBasedataType();
		Map<Object, DynamicObject> map = getContext().getBaseObjs().get(bt.getName());
		// If no base objects are cached for this entity, the method returns early and baseItems
		// keeps its entries.
		if (map == null) {
			return;
		}
		DynamicObject[] baseObjs = new DynamicObject[baseItems.size()];
		int idx = 0;
		for (BasedataItem item : baseItems.keySet()) {
			// The pk normally comes from the context's resolved base PKs, but a FlexBasedataItem
			// carries its own id. An unknown pk leaves a null slot in baseObjs.
			Object pk = getContext().getBasePKs().get(item);
			if (item instanceof FlexBasedataItem) {
				pk = ((FlexBasedataItem) item).getPkId();
			}
			baseObjs[idx++] = map.get(pk);
		}
		// Reads the flex entity types for all base objects in one call before the preload, so that
		// preLoadFlexData can find them by pk.
		baseFlexEntityTypes.putAll(flexEntityTypeReader.read(getFlexProp(), getBasedataProp(), baseObjs));
		try {
			preLoadFlexData(baseObjs);
		} catch (KDBizException e) {
			log.error(e);
			baseItems.clear();
		}
		// Clearing here starts the next parse batch with no items left over.
		baseItems.clear();
	}

	@Override
	protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
		try {
			Object flexValue = getFlexValue(getFlexProp(), value, rowMapper);
			getContext().getModel().setFieldValueForWebApi(getFlexProp(), activeRow, flexValue,
					getContext().isCheckImportable());
		} catch (Exception e) {
			// Only business exceptions become error info for the Excel row; any other exception
			// still aborts the import.
			if (!(e instanceof KDBizException)) {
				throw e;
			}
			getContext().addErrorInfo(rowMapper.getExcelRowIndex(), e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private Object getFlexValue(FlexProp flexProp, Object flexValue, RowMapper rowMapper) {
		// A null value, a non-map value, or a map already holding an "id" is passed through
		// unchanged for the model to handle.
		if (flexValue == null) {
			return flexValue;
		}
		if (!(flexValue instanceof Map)) {
			return flexValue;
		}
		if (( (Map<String, Object>) flexValue).containsKey("id")) {
			return flexValue;
		}
		//获取到NO 转换为NAME的  和 去掉flexypte的
		Map<String, Object> flexVal = (Map<String, Object>) flexValue;
		IDataEntityProperty refProp = getContext().getModel().getProperty(flexProp.getBasePropertyKey());
		if (!(refProp instanceof BasedataProp)) {
			// A null result here makes execSetValue write null into the flex field.
			return null;
		}
		BasedataProp baseProp = (BasedataProp) refProp;
		// The RowDataModel is bound to the target row, so the base field value is the one already
		// set on the row being imported, not the raw source value.
		RowDataModel rowDataModel = new RowDataModel(rowMapper.getTargetObj().getDataEntityType().getName(),
				getContext().getModel().getDataEntityType());
		rowDataModel.setRowContext(rowMapper.getTargetObj());
		Object baseObj = rowDataModel.getValue(baseProp.getName());
		// When the base field is empty, a KDBizException naming both fields is thrown;
		// execSetValue turns it into a row error.
		if (!(baseObj instanceof DynamicObject)) {
			String errMsg = String.format(
					ResManager.loadKDString("弹性域字段“%1$s”依赖的基础资料字段“%2$s“未录入",
							"ApiFlexPropConverter_0", BOS_IMPORT, new Object[0]),
					flexProp.getDisplayName().toString(),baseProp.getDisplayName().toString());
			throw new KDBizException(errMsg);
		}
		Object pk = ((DynamicObject) baseObj).getPkValue();
		if(enableOutLog) {
			log.info("----begin--this.flexEntityTypeReader.read----" + ((DynamicObject) baseObj).getPkValue());
		}
		FlexEntityType flexEntityType = null;
		// A hit comes from the batch read in endParseValue; a miss reads this single base object
		// and logs that the cache did not help.
		if(baseFlexEntityTypes.containsKey(pk)) {
			flexEntityType = baseFlexEntityTypes.get(pk);
		}else {
			flexEntityType = flexEntityTypeReader.read(flexProp, baseProp,(DynamicObject)baseObj);
			log.info("kd.bos.form.operate.imptapi.ApiFlexPropConverter.getFlexValue----数据>5000或缓存无效！！");
		}
		if (flexEntityType == null) {
			return null;
		}
		// This changes the caller's map in place, dropping the flextype key and renaming number
		// keys.
		preFlexValueNamebyNumber(flexVal, flexEntityType);
		// The copy serves only to find input keys that match no dimension name. Such keys are
		// logged as a warning and are not treated as errors.
		Map<String, Object> cloneValues = new HashMap<>(flexVal);
		List<String> flexProps = new ArrayList<>(64);

		for (FlexProperty prop : flexEntityType.getFlexProperties()) {
			if(prop.getName()!=null) {
				cloneValues.remove(prop.getName().toString());//清除已经查询的值，查询到以后置空
				flexProps.add(prop.getName().toString());
			}else {
				// A dimension with no name in the current language is listed under a placeholder
				// message so the warning log stays readable.
				flexProps.add(ResManager.loadKDString("维度名称当前语言下为空",
						"ApiFlexPropConverter_5", BOS_IMPORT, new Object[0]));
			}
		}
		if (!cloneValues.isEmpty()) {
			log.warn("----end--this.flexEntityTypeReader.read----存在找不到维度的数据--"+ cloneValues.keySet()+"--查到的维度" +flexProps);
		}
		return this.getFlexValueReader().getFlexValue(baseProp, flexProp, flexEntityType, flexVal, ((DynamicObject) baseObj).getPkValue());
	}

	private void preFlexValueNamebyNumber(Map<String, Object> flexVal, FlexEntityType flexEntityType) {
		// The flextype key is always removed, and keys are renamed only when its value is
		// "number". For example {"flextype":"number","F01":"D1"}, where dimension F01 is named
		// Dept, becomes {"Dept":"D1"}.
		Object flexType = flexVal.remove(FLEXTYPE);
		if (!NUMBER.equals(flexType)) {
			return;
		}
		for (FlexProperty prop : flexEntityType.getFlexProperties()) {
			String propNumber = prop.getNumber();
			Object value = flexVal.get(propNumber);
			if (value == null || prop.getName() == null) {
				continue;
			}
			String propName = prop.getName().toString();
			// A key is left as it is when the dimension name is empty or equals its number, which
			// avoids removing the value just put.
			if (StringUtils.isNotEmpty(propName) && !propName.equals(propNumber)) {
				flexVal.put(propName, value);
				flexVal.remove(prop.getNumber());
			}
		}
	}


	private void preLoadFlexEntityType(BasedataProp baseProp) {
		if(baseFlexEntityTypes != null) {
			return ;
		}
	}


	/**
	 * 先查询basetype，再查flexentity，pk封装为map，然后查询val，没必要了，既然能查出来pk，在对应flextype一级缓存中查找flexentity
	 * 最后读取接口调用FlexValueReader.getFlexValues查询以及缓存基础资料、辅助资料，最后统一查询弹性域数据
	 */
	private void preLoadFlexData(DynamicObject[] baseObjs) {
		//预加载
		//预加载所有的基础资料（维度）到一级缓存
		Map<String, Map<String, List<FlexValueBasedataItem>>> groupMap = new HashMap<>();
		// Collecting keys in a set merges equal flex values from different rows, so each one is
		// fetched once in the final bulk read.
		Set<FlexValueCacheKey> cacheKeyAllList = new HashSet<>();
		for (Map.Entry<BasedataItem, List<Object>> item : baseItems.entrySet()) {
			Object pk = getContext().getBasePKs().get(item.getKey());
			if (item.getKey() instanceof FlexBasedataItem) {
				pk = ((FlexBasedataItem) item.getKey()).getPkId();
			}
			// Items whose pk could not be resolved, or whose base object has no flex entity type,
			// are skipped, and the second case is logged.
			if (pk == null) {
				continue;
			}
			FlexEntityType flexEntityType = this.baseFlexEntityTypes.get(pk);
			if (flexEntityType == null) {
				log.info("----preLoadFlexData----pk="+pk+"----item.key="+item.getKey()+"----item.value="+item.getValue());
				continue;
			}
			List<Object> flexValues = item.getValue();
			for (Object val : flexValues) {

				@SuppressWarnings("unchecked")
				Map<String, Object> flexValue = (Map<String, Object>) val;
				// Empty flex maps hold no dimension values, so they produce no cache key.
				if (MapUtils.isEmpty(flexValue)) {
					continue;
				}
				FlexValueCacheKey cacheKey = FlexValueCacheKey
						.create(getBasedataProp(), getFlexProp(), flexEntityType, flexValue, pk);
				//全局结果集合，最后统一批量查询，实现查询一次数据库
				cacheKeyAllList.add(cacheKey);
				flexItemGroup(groupMap, cacheKey, flexEntityType);
			}
		}
		// Second pass: for each entity and search key, values are split into assistant data,
		// grouped by assistant type id, and ordinary base data.
		Long mainOrgId = getContext().getMainOrgId();
		Map<String, Map<Object, DynamicObject>> baseObjMap = new HashMap<>();
		for (Map.Entry<String, Map<String, List<FlexValueBasedataItem>>> baseFlexValues : groupMap.entrySet()) {
			String entityName = baseFlexValues.getKey();
			Map<String, List<FlexValueBasedataItem>> searchKeyMap = baseFlexValues.getValue();
			for (Map.Entry<String, List<FlexValueBasedataItem>> searchKeyEntry : searchKeyMap.entrySet()) {
				List<String> searchVal = new ArrayList<>(16);
				Map<String, List<String>> groupAssistList = new HashMap<>(16);

				BasedataProp tempProp = null;
				AssistantProp assistProp = null;
				BasedataProp itemProp = null;
				for (FlexValueBasedataItem item : searchKeyEntry.getValue()) {
					tempProp = item.getBasedataProp();
					if (tempProp instanceof AssistantProp) {
						assistProp = (AssistantProp) tempProp;
						List<String> assSearchVal = groupAssistList.get(assistProp.getAsstTypeId());
						if (assSearchVal == null) {
							assSearchVal = new ArrayList<>(10);
							groupAssistList.put(assistProp.getAsstTypeId(), assSearchVal);
						}
						assSearchVal.add(item.getSearchValue());
						continue;
					}
					// The first non-assistant property found supplies the org and forbid-status
					// filters for the whole group.
					if (itemProp == null) {
						itemProp = tempProp;
					}
					searchVal.add(item.getSearchValue());
				}
				//过滤基础资料
				if (itemProp != null) {
					List<QFilter> filters = new ArrayList<>(10);
					// For example, search key "number" with values [A, B] gives number in (A, B)
					// plus the org and status filters, which makes one query per entity and key.
					filters.add(new QFilter(searchKeyEntry.getKey(), "in", searchVal));
					this.addFilter(filters, entityName, mainOrgId, itemProp);
					this.getFlexValueReader().getBaseValues(baseObjMap, entityName, searchKeyEntry.getKey(),
							filters.toArray(new QFilter[0]));

				}
				//过滤辅助资料
				for (Map.Entry<String, List<String>> groupAssist : groupAssistList.entrySet()) {
					List<QFilter> filters = new ArrayList<>(10);
					filters.add(new QFilter(searchKeyEntry.getKey(), "in", groupAssist.getValue()));
					// The assistant property used is the one from the last assistant item seen in
					// this group.
					this.addAssistPropFilter(filters, entityName, mainOrgId, assistProp,
							Long.parseLong(groupAssist.getKey()));
					this.getFlexValueReader().getAssistBaseValues(baseObjMap, entityName, searchKeyEntry.getKey(),
							groupAssist.getKey(),
							filters.toArray(new QFilter[0]));
				}

			}
		}
		//统计所有的数据一起查询缓存
		this.getFlexValueReader().getFlexValues(baseObjMap, cacheKeyAllList);
	}

	private void flexItemGroup(Map<String, Map<String, List<FlexValueBasedataItem>>> filterMap,
			FlexValueCacheKey cacheKey, FlexEntityType flexEntityType) {
		Long mainOrgId = getContext().getMainOrgId();
		// Cache keys keep dimension names and values in parallel lists, so index i pairs each name
		// with its encoded value.
		for (int i = 0; i < cacheKey.getFlexItems().size(); i++) {
			String itemPropName = (String) cacheKey.getFlexItems().get(i);
			IDataEntityProperty flexItemProp = flexEntityType.findProperty(itemPropName);
			if (!(flexItemProp instanceof BasedataProp)) {
				continue;
			}
			// The stored value is split on ":=" into a search key and a search value. A null
			// result becomes two empty strings, and a single part gets an empty value.
			String[] fv = StringUtils.split((String) cacheKey.getFlexItemValues().get(i), ":=");
			if (fv == null) {
				fv = new String[] { "", "" };
			}
			if (fv != null && fv.length == 1) {
				String temp = fv[0];
				fv = new String[] { temp, "" };
			}
			BasedataProp flexItemBaseProp = (BasedataProp) flexItemProp;
			FlexValueBasedataItem flexValueBaseItem = new FlexValueBasedataItem(flexItemProp.getName(),
					flexItemBaseProp.getBaseEntityId(), (BasedataEntityType) flexItemBaseProp.getComplexType(),
					mainOrgId, fv != null ? fv[0] : "", fv != null ? fv[1] : "");
			flexValueBaseItem.setCacheKey(cacheKey);
			flexValueBaseItem.setBasedataProp(flexItemBaseProp);
			// Values given by "id", or items already resolved in the context's base PKs, need no
			// lookup and are not queued.
			if (!"id".equals(fv[0]) && !getContext().getBasePKs().containsKey(flexValueBaseItem)) {
				Map<String, List<FlexValueBasedataItem>> serchKeyMap = filterMap
						.computeIfAbsent(flexValueBaseItem.getEntityNumber(), k -> new HashMap<>());
				List<FlexValueBasedataItem> list = serchKeyMap
						.computeIfAbsent(flexValueBaseItem.getSearchKey(), k -> new ArrayList<>());
				list.add(flexValueBaseItem);
			}
			// The tag is set after queuing, and because the queued entry is the same object, it
			// carries the tag too.
			if (flexItemProp instanceof AssistantProp) {
				AssistantProp assistantProp = (AssistantProp) flexItemProp;
				flexValueBaseItem.setBizTag(assistantProp.getAsstTypeId());
			}
		}
	}


	private void addFilter(List<QFilter> filters, String entityName, Long mainOrgId, BasedataProp flexItemProp) {
		BasedataEntityType type = (BasedataEntityType) flexItemProp.getComplexType();
		String forbidStatusKey = type.getForbidStatus();
		// The org filter is added only for a non-null, non-zero main org. The forbid-status filter
		// is added only when that field is stored in the database, and it excludes status "0".
		if (mainOrgId != null && mainOrgId != 0) {
			QFilter filter = getBaseDataFilterFromCache(entityName, mainOrgId);
			filters.add(filter);
		}
		if (StringUtils.isNotBlank(forbidStatusKey) && !type.getProperty(forbidStatusKey).isDbIgnore()) {
			filters.add(new QFilter(forbidStatusKey, "!=", "0"));
		}
	}

	private QFilter getBaseDataFilterFromCache(String entityName, Long mainOrgId) {
		// find filter from context cache area
		Map<String, QFilter> entityOrgIdQFilterMapping = getContext().getEntityOrgIdQFilterMapping();
		// The key joins the entity name and the org id, so entity E with org 100 gives "E100".
		// When the mapping is null, the filter is built on each call and not cached.
		String cacheKey = entityName + mainOrgId;
		if (entityOrgIdQFilterMapping != null && entityOrgIdQFilterMapping.containsKey(cacheKey)) {
			log.info("getBaseDataFilterFromCache find cache key success,cacheKey is " + cacheKey);
			return entityOrgIdQFilterMapping.get(cacheKey);
		}
		log.info("getBaseDataFilterFromCache find cache key fail,cacheKey is " + cacheKey);
		IBaseDataService baseDataService = (IBaseDataService) getContext().getModel()
				.getService(IBaseDataService.class);
		QFilter baseDataFilter = baseDataService.getBaseDataFilter(entityName, mainOrgId);
		if (entityOrgIdQFilterMapping != null) {
			entityOrgIdQFilterMapping.put(cacheKey, baseDataFilter);
		}
		return baseDataFilter;
	}

	//辅助资料预加载
	private void addAssistPropFilter(List<QFilter> filters, String entityName, Long mainOrgId, BasedataProp flexItemProp, long assisTypeId) {
		this.addAssistFilter(filters, entityName, mainOrgId, flexItemProp, assisTypeId);
		// Assistant data also gets a filter on group equal to the assistant type id.
		if (flexItemProp instanceof AssistantProp) {
			filters.add(new QFilter("group", "=", Long.valueOf(assisTypeId)));
		}
	}

	private void addAssistFilter(List<QFilter> filters, String entityName, Long mainOrgId, BasedataProp flexItemProp, long assisTypeId) {
		BasedataEntityType type = (BasedataEntityType) flexItemProp.getComplexType();
		String forbidStatusKey = type.getForbidStatus();
		// Unlike addFilter, the org filter comes from the assistant data service for the given
		// type and org, and it is not cached.
		if (mainOrgId != null && mainOrgId != 0) {
			IAssistantDataService assistantDataService = (IAssistantDataService) ServiceFactory.getService(IAssistantDataService.class);
			QFilter filter = assistantDataService.getAssistantDataFilter(assisTypeId, mainOrgId);
			filters.add(filter);
		}
		if (StringUtils.isNotBlank(forbidStatusKey) && !type.getProperty(forbidStatusKey).isDbIgnore()) {
			filters.add(new QFilter(forbidStatusKey, "!=", "0"));
		}
	}


	private BasedataEntityType getBasedataType() {
		BasedataProp baseProp = getBasedataProp();
		// The base property's complex type is cast to BasedataEntityType; endParseValue uses its
		// name to find the cached base objects.
		return (BasedataEntityType) baseProp.getComplexType();
	}

	private BasedataProp getBasedataProp() {
		FlexProp fp = getFlexProp();
		IDataEntityProperty refProp = getContext().getModel().getProperty(fp.getBasePropertyKey());
		// If the base property key is not a base data field, a KDBizException naming the flex
		// field is thrown.
		if (!(refProp instanceof BasedataProp)) {
			String errMsg = String.format(
					ResManager.loadKDString("弹性域字段“%s”依赖的基础资料字段未定义",
							"ApiFlexPropConverter_1", BOS_IMPORT, new Object[0]),
					fp.getDisplayName().toString());
			throw new KDBizException(errMsg);
		}
		return (BasedataProp) refProp;
	}
	
	public FlexValueReader getFlexValueReader() {
		// Built on first use from the context converted for the web API, so getContext must
		// already be set.
		if(flexValueReader == null) {
			this.flexValueReader = new FlexValueReader(getContext().convert2WebApiApiPropConvertContext());
		}
		return flexValueReader;
	}
	
	public void setFlexValueReader(FlexValueReader flexValueReader) {
		// Lets a caller inject a reader in place of the lazily built one.
		this.flexValueReader = flexValueReader;
	}

}
