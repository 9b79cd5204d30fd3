/*
 * Finds the internal ids of records that already exist for the rows of an update-style import and
 * writes each match into the row's "id" entry, or writes an error message there instead. doProcess
 * first checks the import mode and the base-data control check. It then gathers each key field's
 * distinct values from all rows into fieldAndValsOfSqlWhere, recording each row's own condition as
 * it goes. It checks that the key fields are present in the Excel columns, runs one query that
 * ANDs an "in" clause per field, and groups the result rows by the JSON of their key values. Each
 * import row is matched by the JSON of its recorded condition, so a row matches only when both
 * sides serialize to the same text. fieldAndValsOfSqlWhere is shared state: it is cleared for each
 * batch, and the filter must be built before the select list or the fill step reads it.
 */
package kd.bos.form.impt.process.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.impt.context.ResultContext;
import kd.bos.form.impt.process.AbstractImportDataProcess;
import kd.bos.form.impt.process.ImportDataProcessPriority;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 批量查询PKID内码
 */
public class SearchAndFillPkIdProcess extends AbstractImportDataProcess {

	private static final String NAME = "name";
	private static final String NUMBER = "number";
	/**
	 * Key inside a base-data cell map whose value names the property to match on; it ranks above
	 * number and name when choosing that property.
	 */
	private static final String IMPORTPROP = "importprop";
	/**
	 * Maps each query field, possibly suffixed such as "org.number", to the distinct values found
	 * across all rows of the batch; it is null from initForSingleBatch until
	 * createQFilterForSearchPkId rebuilds it.
	 */
	private Map<String, Set<Object>> fieldAndValsOfSqlWhere;

	/**多语言资源所属的项目名*/
    private static final String BOS_IMPORT = "bos-import";

	@Override
	public ImportDataProcessPriority priority() {
		return ImportDataProcessPriority.SEARCH_AND_FILL_PKID;
	}

	@Override
	public final void doProcess() {
		if (!canFillPk()) {
			return;
		}
		// When the base-data control check returns true for this entity, the step only logs the
		// checked entity name and leaves every row's id untouched.
		if (BaseDataServiceHelper.checkBaseDataCtrl(formView.getModel().getDataEntityType().getName())) {
			metadataContext.getImportMonitor().addImportLog("BaseDataServiceHelper.checkBaseDataCtrl",
					String.format(ResManager.loadKDString("校验结果为true，校验方法参数 ： %s", "SearchAndFillPkIdProcess_0", BOS_IMPORT, new Object[0]),
							formView.getModel().getDataEntityType().getName()));
			return;
		}
		// The order is required: building the filter fills fieldAndValsOfSqlWhere, which the
		// select list and fillPkIdsByDataSet then read.
		QFilter qFilter = createQFilterForSearchPkId();
		Set<String> selectField = createSelectFieldForSearchPkId();
		executeSQL(qFilter, selectField, this::fillPkIdsByDataSet);
	}

	@Override
	protected void initForSingleBatch(IFormView formView,MetadataContext metadataContext,ResultContext resultContext){
		super.initForSingleBatch(formView,metadataContext, resultContext);
		// Clearing the map keeps a new batch from reusing the previous batch's fields and values.
		this.fieldAndValsOfSqlWhere=null;
	}
	/**
	 * Returns false for the "new" import type; otherwise either the import type or the key fields
	 * must be non-null, so a null type with null key fields also skips filling.
	 */
	private boolean canFillPk() {
		// 新增模式不处理内码
		return !"new".equals(metadataContext.getImportType())
				&& (metadataContext.getImportType() != null || metadataContext.getKeyFields() != null);
	}

	private QFilter createQFilterForSearchPkId() {
		// 1. 确定用哪些字段当作查询条件
		Set<String> fieldsOfSqlWhere = buildFieldForQFilter();
		// 2.确定查询条件具体的属性名和值，并记录到每行数据的查询条件中
		fieldAndValsOfSqlWhere = buildFieldAndValsForQFilter(fieldsOfSqlWhere);
		// 校验唯一键字段是否都在excel里
		validateKeyFieldsInExcel(fieldAndValsOfSqlWhere.keySet());
		// 3.用所有查询条件拼出查询的where子句QFilter
		return convertQFilterForSearchPkId();
	}

	/**
	 * With key fields configured, "org,number" splits into the ordered set [org, number]; the
	 * parts are not trimmed, so configured text must not contain spaces around the commas.
	 */
	private Set<String> buildFieldForQFilter() {
		// 处理配置的唯一值,它支持两种格式,一种格式如:[number],另一种格式如:[org,number]
		Optional<Set<String>> optional = buildFieldForQFilterIfNoKeyField();
		return optional.orElseGet(
				() -> Arrays.stream(metadataContext.getKeyFields().split(",")).collect(Collectors.toCollection(LinkedHashSet::new)));
	}

	/**
	 * Returns a present Optional, possibly holding an empty set, whenever key fields are blank; an
	 * empty set later makes convertQFilterForSearchPkId throw.
	 */
	private Optional<Set<String>> buildFieldForQFilterIfNoKeyField() {
		// 未配置唯一键时，取主组织、单据编号和单据状态中已配置的字段作为匹配字段
		if (StringUtils.isBlank(metadataContext.getKeyFields())) {
			BillEntityType entityType = (BillEntityType) formView.getModel().getDataEntityType();
			Set<String> fieldKeys = new LinkedHashSet<>();
			if (StringUtils.isNotBlank(entityType.getMainOrg())) {
				fieldKeys.add(entityType.getMainOrg());
			}
			if (StringUtils.isNotBlank(entityType.getBillNo())) {
				fieldKeys.add(entityType.getBillNo());
			}
			if (StringUtils.isNotBlank(entityType.getBillStatus())) {
				fieldKeys.add(entityType.getBillStatus());
			}
			return Optional.of(fieldKeys);
		}
		return Optional.empty();
	}

	/**
	 * 校验用于查询是否存在已有数据的字段是否都有出现在Excel中
	 */
	private void validateKeyFieldsInExcel(Set<String> updateKeyFields) {
		// No key fields or no rows means there is nothing to check.
		if (CollectionUtils.isEmpty(updateKeyFields)) {
			return;
		}
		List<ImportBillData> rowMappers = metadataContext.getImportBillDatas();
		if (CollectionUtils.isEmpty(rowMappers)) {
			return;
		}
		Set<String> excelColumnFields = (Set<String>) metadataContext.getRequestData().get("colIds");
		// Throws only when both checks fail: the request's "colIds" is missing or lacks a key, and
		// the first row's source keys also lack one.
		if ((excelColumnFields == null || !validateKeyFieldsInExcel(updateKeyFields, excelColumnFields))
				&& !validateKeyFieldsInExcel(updateKeyFields, rowMappers.get(0).getSourceObj().keySet())) {
			String errMsg = ResManager.loadKDString("根据数据替换规则的唯一值，匹配不到数据，可能是模板中没有该字段，请检查导入文件或数据替换规则的唯一值", "ImportDataSave_14", BOS_IMPORT, new Object[0]);
			throw new KDBizException(errMsg);
		}
	}

	/**
	 * Compares only the part before the first dot, so the key "org.number" passes when the column
	 * "org" exists.
	 */
	private boolean validateKeyFieldsInExcel(Set<String> updateKeyFields, Set<String> excelColumnFields) {
		for (String updateKeyField : updateKeyFields) {
			String[] updateKeySplit = updateKeyField.split("\\.");
			String master = updateKeySplit[0];
			if (!excelColumnFields.contains(master)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * For each row and non-blank field, the value and the rebuilt field name are computed from the
	 * same cell map, so they always refer to the same property.
	 */
	private Map<String, Set<Object>> buildFieldAndValsForQFilter(Set<String> fieldsOfSqlWhere) {
		Map<String, Set<Object>> params = new LinkedHashMap<>();
		for (ImportBillData rowMapper : metadataContext.getImportBillDatas()) {
			for (String field : fieldsOfSqlWhere) {
				if (StringUtils.isBlank(field)) {
					continue;
				}
				Object propertyVal = getPropertyVal(rowMapper, field);
				String rebuildField = tryRebuildFieldForQFilter(rowMapper, field);
				// The HashSet removes repeated values, so ten rows with bill number A add A to the
				// "in" list once; a null value is stored as well.
				params.computeIfAbsent(rebuildField, s -> new HashSet<>()).add(propertyVal);
				// The per-row condition is later serialized and compared with the keys built from
				// the query results.
				rowMapper.addConditionForSearchPk(rebuildField, propertyVal);
			}
		}
		return params;
	}

	/**
	 * 构建查询出所有在Excel中存在，也可能在系统中存在的数据
	 */
	private QFilter convertQFilterForSearchPkId() {
		// The clauses are ANDed, so {billno:[A,B], org.number:[X]} becomes billno in (A,B) and
		// org.number in (X); this can return value combinations that no single row has, and the
		// per-row key comparison discards them.
		QFilter filter = null;
		for (Map.Entry<String, Set<Object>> entry : fieldAndValsOfSqlWhere.entrySet()) {
			String fieldKey = entry.getKey();
			Set<Object> fieldValues = entry.getValue();
			if (filter == null) {
				filter = new QFilter(fieldKey, "in", fieldValues);
				continue;
			}
			filter.and(fieldKey, "in", fieldValues);
		}
		if (filter == null) {
			// This is reached when the map is empty, for example when no key fields are configured
			// and the entity has no main org, bill number or bill status.
			throw new RuntimeException(ResManager.loadKDString("执行内码填充时，未检测到匹配条件！", "SearchAndFillPkIdProcess_1", BOS_IMPORT, new Object[0]));
		}
		return filter;
	}

	/**
	 * A looked-up or default value takes precedence; formatting is applied only to a non-null raw
	 * value that did not yield one.
	 */
	private Object getPropertyVal(ImportBillData rowMapper, String field) {
		BillEntityType entityType = (BillEntityType) formView.getModel().getDataEntityType();
		DynamicProperty property = entityType.getProperty(field);
		// For a base-data or referenced-bill field, the raw cell value is a map of property names
		// to values rather than a scalar.
		Object propertyVal = rowMapper.getSourceObj().get(field);
		Optional<Object> defaultPropertyVal = tryGetDefaultPropertyValIfNotFindPropertyVal(propertyVal, property);
		if (defaultPropertyVal.isPresent()) {
			return defaultPropertyVal.get();
		}
		if (propertyVal == null) {
			return propertyVal;
		}
		Optional<Object> formatPropertyVal = tryGetFormatPropertyVal(propertyVal, property, field);
		return formatPropertyVal.isPresent() ? formatPropertyVal.get() : propertyVal;
	}

	/**
	 * 取基础资料或引用字段的匹配值；值为空时取字段的默认值
	 * 
	 * @param propertyVal
	 * @param property
	 * @return
	 */
	private Optional<Object> tryGetDefaultPropertyValIfNotFindPropertyVal(Object propertyVal, DynamicProperty property) {
		if (property == null) {
			return Optional.empty();
		}
		// An empty base-data cell falls back to the default value of the referenced type's primary
		// key.
		if (propertyVal == null && property instanceof BasedataProp) {
			BasedataProp basedataProp = (BasedataProp) property;
			PKFieldProp basedatePk = (PKFieldProp) basedataProp.getDynamicComplexPropertyType().getPrimaryKey();
			return Optional.ofNullable(basedatePk.getDefValue());
		} else if (propertyVal != null && property instanceof BasedataProp) {
			@SuppressWarnings("unchecked")
			Map<String, Object> basedataMap = (Map<String, Object>) propertyVal;
			String dataType = getBasedataPropertyForQFilter(basedataMap);
			return Optional.ofNullable(basedataMap.get(dataType));
		} else if (propertyVal != null && property instanceof RefBillProp) { // 引用
			@SuppressWarnings("unchecked")
			Map<String, Object> refdataMap = (Map<String, Object>) propertyVal;
			String dataType = getBasedataPropertyForQFilter(refdataMap);
			return Optional.ofNullable(refdataMap.get(dataType));
		} else if (propertyVal == null) {
			return Optional.ofNullable(property.getDefaultValue());
		}
		return Optional.empty();
	}

	private Optional<Object> tryGetFormatPropertyVal(Object propertyVal, DynamicProperty property, String field) {
		if (property instanceof MuliLangTextProp) {
			@SuppressWarnings("unchecked")
			Map<String, String> val = (Map<String, String>) propertyVal;
			// A multilingual cell map is reduced to one string through LocaleString before it is
			// used as a filter value.
			return Optional.of(LocaleString.fromMap(val).toString());
		}
		if (property instanceof DateTimeProp && !(propertyVal instanceof Date)) {
			try {
				// The date format is chosen from the cell text itself, and a parse failure becomes
				// a business error naming the field and its value.
				return Optional.of(((DateTimeProp) property).getDateFormat(String.valueOf(propertyVal))
						.parse(propertyVal.toString()));
			} catch (ParseException e) {
				throw new KDBizException(String.format(
						ResManager.loadKDString("%1$s“%2$s”格式不正确", "ApiDateTimePropConverter_0", BOS_IMPORT, new Object[0]),
						property.getDisplayName(), propertyVal));
			}
		}
		if (property instanceof TimeProp) {
			// A time cell is compared as a number of seconds.
			return Optional.of(TimeProp.timeToSecond(propertyVal.toString(), field));
		}
		if (property instanceof DecimalProp && propertyVal instanceof String) {
			try {
				// "12.500" becomes 12.5 here, and tryConvertVal normalizes queried decimals the
				// same way, so both sides serialize to the same JSON text.
				return Optional.of(new BigDecimal(new BigDecimal((String) propertyVal).stripTrailingZeros().toPlainString()));
			} catch (NumberFormatException e) {
				throw new KDBizException(String.format(ResManager.loadKDString("数值字段“%1$s”格式不正确：%2$s", "DecimalProp_1", BOS_IMPORT, new Object[0]),
						property.getDisplayName(), propertyVal));
			}
		}
		return Optional.empty();
	}

	/**
	 * 在引用字段或基础资料字段时，要通过querykey指定一个值，用它来查重
	 * 
	 * @param rowMapper
	 * @param field
	 * @return querykey 字符窜
	 */
	private String tryRebuildFieldForQFilter(ImportBillData rowMapper, String field) {
		BillEntityType entityType = (BillEntityType) formView.getModel().getDataEntityType();
		DynamicProperty property = entityType.getProperty(field);
		Object propertyVal = rowMapper.getSourceObj().get(field);

		// A base-data or referenced-bill field "material" whose cell is {number: ...} becomes
		// "material.number", so the filter and the select list read that sub-property.
		if (propertyVal != null && (property instanceof BasedataProp || property instanceof RefBillProp)) {
			@SuppressWarnings("unchecked")
			String dataType = getBasedataPropertyForQFilter((Map<String, Object>) propertyVal);
			field += "." + dataType;
		}
		return field;
	}

	/**
	 * 优先取id，然后导入属性，然后编号，最后才是名称
	 * 
	 * @param basedataMap
	 * @return
	 */
	private String getBasedataPropertyForQFilter(Map<String, Object> basedataMap) {
		// The order is id, then the named import property, then number; a map with none of these
		// falls back to name, even if name is absent and the value is null.
		if (basedataMap.containsKey("id")) {
			return "id";
		}
		if (basedataMap.containsKey(IMPORTPROP)) {
			return (String) basedataMap.get(IMPORTPROP);
		}
		if (basedataMap.containsKey(NUMBER)) {
			return NUMBER;
		}
		return NAME;
	}

	private Set<String> createSelectFieldForSearchPkId() {
		Set<String> selectField = new HashSet<>(fieldAndValsOfSqlWhere.keySet());
		// The literal "createorg" is selected so buildKeyParamsByDataSet can read each record's
		// creating org.
		getOrgProp().ifPresent(orgProp -> selectField.add("createorg"));
		getMasterIdKey().ifPresent(selectField::add);
		return selectField;
	}

	private Optional<OrgProp> getOrgProp() {
		BillEntityType billEntityType = (BillEntityType) formView.getModel().getDataEntityType();
		if (billEntityType instanceof BasedataEntityType) {
			BasedataEntityType basedataEntityType = (BasedataEntityType) billEntityType;
			DynamicProperty orgProp = basedataEntityType.getProperty("createorg");
			// The org property is used only when it is an OrgProp with a non-blank alias.
			if (orgProp instanceof OrgProp && StringUtils.isNotBlank(orgProp.getAlias())) {
				return Optional.of((OrgProp) orgProp);
			}
		}
		return Optional.empty();
	}

	private Optional<String> getMasterIdKey() {
		BillEntityType billEntityType = (BillEntityType) formView.getModel().getDataEntityType();
		if (billEntityType instanceof BasedataEntityType) {
			BasedataEntityType basedataEntityType = (BasedataEntityType) billEntityType;
			if (StringUtils.isNotBlank(basedataEntityType.getMasteridPropName())) {
				return Optional.of(basedataEntityType.getMasteridPropName());
			}
		}
		return Optional.empty();
	}

	private void executeSQL(QFilter qFilter, Set<String> selectFields, Consumer<DataSet> consumer) {
		String selectStr = String.join(",", selectFields);
		// id is prepended when absent because every KeyParam needs the record's id.
		if (!selectFields.contains("id")) {
			selectStr = "id," + selectStr;
		}
		String entityName = formView.getModel().getDataEntityType().getName();
		// 数据查重DataSet
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("importdata." + entityName, entityName, selectStr,
				new QFilter[] { qFilter }, "")) {
			consumer.accept(dataSet);
		}
	}

	private void fillPkIdsByDataSet(DataSet dataSet) {
		List<KeyParam> keyParams = buildKeyParamsByDataSet(dataSet, fieldAndValsOfSqlWhere.keySet());
		Map<String, Set<KeyParam>> keyParamsMap = convertKeyParams(keyParams);
		for (ImportBillData rowMapper : metadataContext.getImportBillDatas()) {
			// The row's condition JSON is the lookup key; it must equal the KeyParam key built
			// from the same field names and normalized values.
			String queryKey = JSON.toJSONString(rowMapper.getConditionForSearchPk());
			Set<KeyParam> keyParamsByKey = keyParamsMap.get(queryKey);
			// Rows with no match keep their id as is; for base-data entities
			// tryFillPkidsToBasedata sets the result itself and returns true, so the generic
			// handling below is skipped.
			if (CollectionUtils.isEmpty(keyParamsByKey) || tryFillPkidsToBasedata(keyParamsByKey, rowMapper)) {
				continue;
			}
			if (keyParamsByKey.size() == 1) {
				rowMapper.getSourceObj().put("id", keyParamsByKey.iterator().next().id);
			} else if (keyParamsByKey.size() > 1) {
				// With five matches, the message lists the first three ids separated by full-width
				// commas, drops the last comma and appends an ellipsis; id is set to null so the
				// row is not treated as matched.
				StringBuilder sb = new StringBuilder(ResManager.loadKDString("根据匹配字段匹配到了多条数据，内码分别为：", "ImportDataSave_3", BOS_IMPORT, new Object[0]));
				int idTipCount = 0;
				int idTipCountMax = 3; // 最多先给3个提示
				for (KeyParam keyParam : keyParamsByKey) {
					if (idTipCount >= idTipCountMax) {
						break;
					}
					sb.append(keyParam.id);
					sb.append("，");
					idTipCount++;

				}
				if (idTipCount > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
				if (keyParamsByKey.size() > idTipCount) {
					sb.append('…');
				}
				rowMapper.getSourceObj().put("id", null);
				rowMapper.getSourceObj().put("_errMsg_", sb.toString());
			}
		}
	}

	private Map<String, Set<KeyParam>> convertKeyParams(List<KeyParam> keyParams) {
		// Groups query results by their key JSON; several records sharing one key signal an
		// ambiguous match.
		Map<String, Set<KeyParam>> keyParamsMap = new LinkedHashMap<>(keyParams.size());
		for (KeyParam keyParam : keyParams) {
			keyParamsMap.computeIfAbsent(keyParam.key, x -> new HashSet<>()).add(keyParam);
		}
		return keyParamsMap;
	}

	/**
	 * 把查询到的每条已有数据转换为一个KeyParam：匹配字段值序列化后作为key，
	 * 同时记录内码、主原子ID及创建组织的编号和名称
	 * 
	 * @param dataSet
	 * @param allFields
	 * @return
	 */
	private List<KeyParam> buildKeyParamsByDataSet(DataSet dataSet, Set<String> allFields) {
		List<KeyParam> keyParams = new LinkedList<>();
		// Each result row becomes one KeyParam.
		for (Row row : dataSet) {
			KeyParam qk = new KeyParam();
			keyParams.add(qk);
			qk.id = row.get("id");
			// Keys are the filter field names, such as "material.number", so the JSON lines up
			// with each row's recorded condition.
			Map<String, Object> keysObj = new HashMap<>(16);
			for (String field : allFields) {
				Object fieldVal = row.get(field);
				fieldVal = tryConvertVal(fieldVal);
				keysObj.put(field, fieldVal);
			}
			qk.key = JSON.toJSONString(keysObj);
			// The creating org is loaded from the cache by its id, and its number and name are
			// kept for org-based filtering of base data.
			getOrgProp().ifPresent(orgProp -> {
				Object createOrgPkId = row.get(orgProp.getName());
				DynamicObject createOrg = BusinessDataServiceHelper.loadSingleFromCache(createOrgPkId,
						orgProp.getDynamicComplexPropertyType());
				if (createOrg != null) {
					qk.createOrgNumber = createOrg.getString(orgProp.getNumberProp());
					qk.createOrgName = createOrg.getString(NAME);
				}
			});
			// masterId is recorded only when the entity names a master-id property.
			getMasterIdKey().ifPresent(masterId -> qk.masterId = row.get(masterId));
		}
		return keyParams;
	}

	private Object tryConvertVal(Object fieldVal) {
		// BigDecimal values are normalized so that 12.50 from the database serializes like 12.5
		// parsed from Excel.
		if (fieldVal instanceof BigDecimal) {
			fieldVal = new BigDecimal(((BigDecimal) fieldVal).stripTrailingZeros().toPlainString());
		}
		return fieldVal;
	}

	/**
	 * 处理基础资料：优先按创建组织筛选匹配到的数据，否则按主原子ID筛选，并把结果填入id字段或记录错误信息
	 * 
	 * @param keyParams
	 * @param rowMapper
	 * @return 是否已处理了id字段
	 */
	private boolean tryFillPkidsToBasedata(Set<KeyParam> keyParams, ImportBillData rowMapper) {
		BillEntityType billEntityType = (BillEntityType) formView.getModel().getDataEntityType();
		// Non-base-data entities return false so the caller applies the generic single- or
		// multiple-match handling.
		if (!(billEntityType instanceof BasedataEntityType)) {
			return false;
		}
		Set<Object> tempPks = new HashSet<>();
		int idTipCountMax = 3; // 最多先给3个提示
		// First pass: keep the records whose creating org number, or name, equals the org given in
		// the row's create-org cell.
		getOrgProp().ifPresent(orgProp -> {
			@SuppressWarnings("unchecked")
			Map<String, Object> createOrgMap = (Map<String, Object>) rowMapper.getSourceObj().get(orgProp.getName());
			if (createOrgMap == null) {
				return;
			}
			String dataType = getBasedataPropertyForCreateOrg(createOrgMap);
			Object val = createOrgMap.get(dataType);
			// A blank org value in the cell skips org filtering and leads to the master-id pass.
			if (StringUtils.isBlank(val)) {
				return;
			}
			if (CollectionUtils.isEmpty(keyParams)) {
				return;
			}
			for (KeyParam keyParam : keyParams) {
				// Collection stops once more than three ids are held, so at most four are kept;
				// the fourth is enough to show that more exist.
				if (tempPks.size() > idTipCountMax) {
					return;
				}
				// The record's number is compared only when the chosen property is "number"; any
				// other choice, including an import property, compares the name.
				if (val.equals(NUMBER.equals(dataType) ? keyParam.createOrgNumber : keyParam.createOrgName)) {
					tempPks.add(keyParam.id);
				}
			}
		});
		boolean idFound = true;
		int idTipCount = 0;
		// Second pass, used when no record matched by org: keep the records that are their own
		// master (id equals masterId) or have no masterId, or keep every record when the entity
		// has no master-id property.
		if (tempPks.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			if (!CollectionUtils.isEmpty(keyParams)) {
				for (KeyParam keyParam : keyParams) {
					boolean add = false;
					if (tempPks.size() > idTipCountMax) {
						break;
					}
					if (getMasterIdKey().isPresent()) {// 有主原子ID字段：只取id与masterId一致或masterId为空的数据
						if (keyParam.id.equals(keyParam.masterId) || StringUtils.isBlank(keyParam.masterId)) {
							add = tempPks.add(keyParam.id);
						}
					} else {
						add = tempPks.add(keyParam.id);
					}
					// Only the first three newly added ids are written to the message; later ones
					// are counted in tempPks but not printed.
					if (add && idTipCount < idTipCountMax) {
						if (sb.length() != 0) {
							sb.append(", ");
						}
						sb.append(keyParam.id);
						idTipCount++;
					}
				}
			}
			if (tempPks.size() == 1) {
				rowMapper.getSourceObj().put("id", tempPks.iterator().next());
			} else if (tempPks.size() > 1) { // 存在多条有效id时记录错误，由用户去判断
				// An ellipsis is appended when more ids were collected than printed.
				if (tempPks.size() > idTipCount) {
					sb.append('…');
				}
				sb.insert(0, ResManager.loadKDString("存在多条满足覆盖条件的数据：", "ImportDataSave_4", BOS_IMPORT, new Object[0]));
				rowMapper.getSourceObj().put("id", null);
				rowMapper.getSourceObj().put("_errMsg_", sb.toString());
			} else {// 没有筛选出有效id
				// false is returned only when there were no candidate records at all; records that
				// all failed the master-id check produce an error with an empty id list.
				if (keyParams == null || keyParams.isEmpty()) {
					idFound = false;
				} else {
					sb.insert(0, ResManager.loadKDString("查询到的数据不合法：", "ImportDataSave_5", BOS_IMPORT, new Object[0]));
					rowMapper.getSourceObj().put("id", null);
					rowMapper.getSourceObj().put("_errMsg_", sb.toString());
				}
			}
		} else if (tempPks.size() == 1) {
			rowMapper.getSourceObj().put("id", tempPks.iterator().next());
		} else {
			// Several org-matched records: the message lists up to three ids, id is set to null
			// and the row carries the error.
			StringBuilder sb = new StringBuilder(ResManager.loadKDString("存在多条满足覆盖条件的数据：", "ImportDataSave_4", BOS_IMPORT, new Object[0]));
			for (Object obj : tempPks) {
				if (idTipCount >= idTipCountMax) {
					break;
				}
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(obj);
				idTipCount++;
			}
			if (tempPks.size() > idTipCount) {
				sb.append('…');
			}
			rowMapper.getSourceObj().put("id", null);
			rowMapper.getSourceObj().put("_errMsg_", sb.toString());
		}
		return idFound;
	}

	/**
	 * Unlike getBasedataPropertyForQFilter, id is never chosen here, because the value is compared
	 * with the creating org's number or name, not its id.
	 */
	private String getBasedataPropertyForCreateOrg(Map<String, Object> basedataMap) {
		if (basedataMap.containsKey(IMPORTPROP)) {
			return (String) basedataMap.get(IMPORTPROP);
		}
		if (basedataMap.containsKey(NUMBER)) {
			return NUMBER;
		}
		return NAME;
	}

	/**
	 * One queried record: key is its key-field JSON, id its internal id, and masterId and the
	 * creating org's number and name are used only for base-data filtering.
	 */
	private static class KeyParam {
		private String key;
		private Object id;
		private Object masterId;
		private String createOrgNumber;
		private String createOrgName;
	}
}
