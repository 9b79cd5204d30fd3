/*
 * Holds the shared state of one import or API run in which a property converter turns each
 * incoming column value into a field value of the data model. The constructor reads the public
 * parameter that switches on basedata permission checks and loads the current user's field control
 * rules for the form. For each row, sortPropConverters turns column keys into cached converters
 * through getPropConverter and orders them for conversion. Converters then share the basedata and
 * referenced-bill lookup maps and report problems with addErrorInfo under the Excel row last set
 * by setEntityExcelRowIndex. convert2WebApiApiPropConvertContext copies part of this state into
 * the webapi variant of the context.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.plugin.importentry.model.ImportEntryTypeEnum;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.collections4.list.TreeList;

public class ApiPropConvertContext {

	/**
	 * Field read from the main organization row by getMainOrgNumber.
	 */
	public static final String ENTITYNUMBER = "number";

	/**
	 * 数据模型，包含所有数据
	 */
	private final IDataModel model;
	/**
	 * 数据模型事件处理器，用于处理数据改变事件，导入上是为了实现分录校验的，如果为null则不实现
	 */
	private ModelEventProxy modelEventProxy;
	/**
	 * 引用字段基础资料权限检查结果
	 */
	private HasPermDimObjResult hasPermResult;
	/**
	 * 当前模型所在应用Id
	 */
	private String formShowParameterAppId;
	/**
	 * 是否检查基础资料权限
	 */
	private boolean checkBasedataPerm = false;

	/**
	 * 是否是编辑模式
	 */
	private boolean modify;

	/**
	 * 是否是导入模式
	 */
	private boolean importMode = false;

	/**
	 * 导入分录行的匹配模式
	 */
	private EntyRowMatchStyle entyRowMatchStyle = EntyRowMatchStyle.Postion;

	/**
	 * 如果配置该字段则只更新这些字段，不设置则更新所有字段
	 */
	private Set<String> needUpdateFields;

	/**
	 * 属性值转换器列表
	 */
	protected Map<String, IApiPropConverter> propConverters = new HashMap<>(200);

	/**
	 * Set by getPropConverter only when it first creates a converter whose property is a
	 * MainOrgProp; it stays null until then.
	 */
	protected IApiPropConverter mainOrgPropConverter;
	/**
	 * 主业务组织，用于设置辅助资料关联的业务组织，如果没有单据头则为空
	 */
	private Long mainOrgId;
	/**
	 * Filled lazily from the model by getMainOrgNumber; unlike mainOrgId it has no setter, so once
	 * read it is never re-read.
	 */
	private String mainOrgNumber;

	/**
	 * 基础资料属性值意图,将意图通过基础资料的集合批量获取，提高导入性能 根据导入数据初始化，防止重复从数据库加载
	 */
	protected Map<BasedataItem, Object> basePKs = new HashMap<>(1000);

	/**
	 * 引用单据属性值意图,将意图通过基础资料的集合批量获取，提高导入性能 根据导入数据初始化，防止重复从数据库加载
	 */
	protected Map<RefBilldataItem, Object> refBillPKs = new HashMap<>(1000);

	/**
	 * Insertion-ordered map that convert2WebApiApiPropConvertContext copies entry by entry into
	 * the webapi context.
	 */
	protected Map<BasedataItem, kd.bos.form.operate.webapi.BizBasedataPk> bizBasePKs = new LinkedHashMap<>(1000);
	/**
	 * Insertion-ordered messages for referenced-bill lookups, kept per referenced item.
	 */
	protected Map<RefBilldataItem, String> refBillPKErrors = new LinkedHashMap<>(1000);

	/**
	 * 基础资料属性值对应的数据库行
	 */
	protected Map<String, Map<Object, DynamicObject>> baseObjs = new HashMap<>(1000);

	/**
	 * Errors grouped by Excel row index; through addErrorInfo each row holds at most 50 distinct
	 * messages of at most 1000 characters.
	 */
	private final Map<Integer, List<String>> errorInfo = new HashMap<>(10000);
	/**
	 * Row that addErrorInfo(String) files errors under, so callers must set it before converting
	 * each row.
	 */
	private int entityExcelRowIndex;
	/**
	 * 导入处理过程中出现的错误，包括数据错误和系统错误
	 */
	private final List<String> errorInfos = new TreeList<>();
	/**
	 * Left null unless the permission service returns at least one rule, or a caller sets it.
	 */
	private FieldControlRules fieldControlRules;
	/**
	 * The Optional field itself stays null until setMainOrgSuperiorOrgs is called; it travels with
	 * its cache flag into the webapi context.
	 */
	private Optional<List<Long>> mainOrgSuperiorOrgs;

	private boolean isCacheMainOrgSuperiorOrgs;
	//基础资料pkid未在引用属性实体数据库表中找到,包含单据及其分录基础资料
	private final Map<String, Set<Object>> basedataPkIdsWithOutInDB = new HashMap<>();

	// 第一列是分录行序号，第二列是excel行序号
	private final BidiMap<Integer, Integer> entryRowMappingExcelRows = new DualHashBidiMap<>();

	/**
	 * 基础资料需要选择组织的字段和权限过滤范围
	 */
	private Map<String, QFilter> entityOrgIdQFilterMapping = new HashMap<>();

	//附件面板，所有控件已更新的临时路径列表
	private String attDirPath = "";
	/**
	 * Replaced as a whole by its setter, while the two collections below are final and can only be
	 * filled in place.
	 */
	private List<AttachmentPanelAp> attachmentPanelAps = new ArrayList<>();
	private final List<AttachmentPanelForImportDto> attachmentPanelTempUrlList = new ArrayList<>();
	private final Set<AttachmentFieldForImportDto> attachmentFieldAttPkSet = new HashSet<>();

	// 导入分录-当前分录焦点行分录数据
	private DynamicObjectCollection currentEntryList;
	// 导入分录-导入类型
	private ImportEntryTypeEnum importEntryType;

	/**
	 * @param model 数据模型
	 */
	@Deprecated
	public ApiPropConvertContext(IDataModel model) {
		// Passing null keeps the default empty basedata map.
		this(model, null);
	}

	/**
	 * @param model 数据模型
	 * @param basePKs 基础资料PK属性值意图,将意图通过基础资料的集合批量获取，提高导入性能
	 */
	@Deprecated
	public ApiPropConvertContext(IDataModel model, Map<BasedataItem, Object> basePKs) {
		// No event proxy, so entry checks driven by model events are not run.
		this(model, null, basePKs);
	}

	/**
	 * @param model 数据模型
	 * @param modelEventProxy 数据模型事件处理器，用于处理数据改变事件，导入上是为了实现分录校验的
	 * @param basePKs 基础资料PK属性值意图,将意图通过基础资料的集合批量获取，提高导入性能
	 */
	public ApiPropConvertContext(IDataModel model, ModelEventProxy modelEventProxy,
			Map<BasedataItem, Object> basePKs) {

		this.model = model;
		this.modelEventProxy = modelEventProxy;
		// A supplied map replaces the default by reference, so entries the converters add land in
		// the caller's map.
		if (basePKs != null) {
			this.basePKs = basePKs;
		}
		SystemParamService systemParamService = (SystemParamService) ServiceFactory
				.getService(SystemParamService.class);
		// Only a stored Boolean TRUE enables the check; a missing parameter or any other value
		// leaves it false.
		this.checkBasedataPerm = Boolean.TRUE
				.equals(systemParamService.loadPublicParameterFromCache("import_basedata_checkperm"));
		// Must run after model is assigned, because it reads the form number from the model's
		// entity type.
		initFieldControlRule();
	}

	/**
	 * @param model 数据模型
	 * @param modelEventProxy 数据模型事件处理器，用于处理数据改变事件，导入上是为了实现分录校验的
	 * @param basePKs 基础资料PK属性值意图,将意图通过基础资料的集合批量获取，提高导入性能
	 * @param basedataObjs 基础资料属性值对应的数据库行
	 */
	public ApiPropConvertContext(IDataModel model, ModelEventProxy modelEventProxy,
			Map<BasedataItem, Object> basePKs,
			Map<String, Map<Object, DynamicObject>> basedataObjs) {
		this(model, modelEventProxy, basePKs);
		// Outer entries are copied into the existing map, but each inner map is the caller's own
		// object.
		if (basedataObjs != null) {
			this.baseObjs.putAll(basedataObjs);
		}
	}

	public String getFormShowParameterAppId() {
		return formShowParameterAppId;
	}

	public void setFormShowParameterAppId(String formShowParameterAppId) {
		this.formShowParameterAppId = formShowParameterAppId;
	}

	public IDataModel getModel() {
		return model;
	}

	public boolean isModify() {
		return modify;
	}

	public void setModify(boolean modify) {
		this.modify = modify;
	}

	public boolean isImportMode() {
		return importMode;
	}

	public void setImportMode(boolean importMode) {
		this.importMode = importMode;
	}

	public boolean isCheckBasedataPerm() {
		return checkBasedataPerm;
	}

	public EntyRowMatchStyle getEntyRowMatchStyle() {
		return entyRowMatchStyle;
	}

	public void setEntyRowMatchStyle(EntyRowMatchStyle entyRowMatchStyle) {
		this.entyRowMatchStyle = entyRowMatchStyle;
	}

	public Set<String> getNeedUpdateFields() {
		return needUpdateFields;
	}

	public void setNeedUpdateFields(Set<String> needUpdateFields) {
		this.needUpdateFields = needUpdateFields;
	}

	public Map<String, IApiPropConverter> getPropConverters() {
		return propConverters;
	}

	public IApiPropConverter getMainOrgPropConverter() {
		return this.mainOrgPropConverter;
	}

	public Long getMainOrgId() {
		// Lazily resolves the id from the model only while it is still null and the entity
		// declares a main org field; an empty org keeps it null, so the next call reads the model
		// again, and setMainOrgId(null) forces a fresh read.
		if (mainOrgId == null && !StringUtils.isBlank(getModel().getDataEntityType().getMainOrg())) {
			DynamicObject mainOrg = (DynamicObject) getModel()
					.getValue(getModel().getDataEntityType().getMainOrg());
			if (mainOrg != null) {
				// The main org primary key must be a Long, or this cast throws ClassCastException.
				mainOrgId = (Long) mainOrg.getPkValue();
			}
		}
		return mainOrgId;
	}

	public String getMainOrgNumber() {
		// Same lazy lookup as getMainOrgId, reading the org's number field.
		if (mainOrgNumber == null && !StringUtils.isBlank(getModel().getDataEntityType().getMainOrg())) {
			DynamicObject mainOrg = (DynamicObject) getModel()
					.getValue(getModel().getDataEntityType().getMainOrg());
			if (mainOrg != null) {
				mainOrgNumber = mainOrg.getString(ENTITYNUMBER);
			}
		}
		return this.mainOrgNumber;
	}

	public void setMainOrgId(Long mainOrgId) {
		this.mainOrgId = mainOrgId;
	}

	public int getEntityExcelRowIndex() {
		return entityExcelRowIndex;
	}

	public void setEntityExcelRowIndex(int entityExcelRowIndex) {
		this.entityExcelRowIndex = entityExcelRowIndex;
	}

	public Map<BasedataItem, Object> getBasePKs() {
		return basePKs;
	}

	public Map<RefBilldataItem, Object> getRefBillPKs() {
		return refBillPKs;
	}

	public Map<String, Map<Object, DynamicObject>> getBaseObjs() {
		return baseObjs;
	}

	public boolean isNeedUpdate(IDataEntityProperty prop) {
		// In import mode a field marked not importable is skipped before the whitelist is
		// consulted.
		if (this.isImportMode() && (prop instanceof IFieldHandle)) {
			if (!((IFieldHandle) prop).isImportable()) {
				return false;
			}
		}
		// A null or empty whitelist means every field is updated.
		if (this.getNeedUpdateFields() == null || this.getNeedUpdateFields().isEmpty()) {
			return true;
		}
		// A whitelist entry matches either the bare property name or the model entity name plus a
		// dot plus the property name; for entity sal_order and property qty, both qty and
		// sal_order.qty match. The prefix is always the model's main entity name, even when the
		// property belongs to an entry.
		String entityKeyTmp = this.getModel().getDataEntityType().getName() + "." + prop.getName();
		return this.getNeedUpdateFields().contains(prop.getName())
				|| this.getNeedUpdateFields().contains(entityKeyTmp);
	}

	/**
	 * @param propName 导入属性标识，为Excel第一行的标识
	 * @return 属性值转换器
	 */
	@Deprecated
	public IApiPropConverter getPropConverter(String propName) {
		// Caches by the raw column key; when create returns null nothing is cached, so every later
		// call retries create and returns null.
		if (!propConverters.containsKey(propName)) {
			IApiPropConverter propConverter = IApiPropConverter.create(this, propName);
			if (propConverter != null) {
				propConverters.put(propName, propConverter);
			}
			// The main org converter is recorded only at creation; later cache hits do not
			// reassign it.
			if (propConverter != null && propConverter.getProp() instanceof MainOrgProp) {
				mainOrgPropConverter = propConverter;
			}
		}
		return propConverters.get(propName);
	}

	/**
	 * @param entityType 实体类型：单据、单据分录、关联分录
	 * @param propName 导入属性标识，为Excel第一行的标识
	 * @return 属性值转换器
	 */
	public IApiPropConverter getPropConverter(EntityType entityType, String propName) {
		// An entry's id column is renamed to the entry name plus .id, so it gets its own cache
		// slot apart from the header id; for entry billentry, id or ID becomes billentry.id. A
		// tree entry's pid is rewritten the same way.
		if ("id".equalsIgnoreCase(propName) && entityType instanceof EntryType)
			propName = entityType.getName() + ".id";
		if ("pid".equalsIgnoreCase(propName) && entityType instanceof TreeEntryType)
			propName = entityType.getName() + ".pid";
		// Cached per rewritten key, so repeated rows reuse one converter instance.
		if (!propConverters.containsKey(propName)) {
			IApiPropConverter propConverter = IApiPropConverter.create(this, propName);
			if (propConverter != null) {
				propConverters.put(propName, propConverter);
			}
			if (propConverter != null && propConverter.getProp() instanceof MainOrgProp) {
				mainOrgPropConverter = propConverter;
			}
		}
		return propConverters.get(propName);
	}

	/**
	 * @param sourceRow 行数据
	 * @return 当前导入数据根据引用字段类型排序好的属性值转换器及业务数值 请使用sortPropConverters(EntityType, Map)方法
	 */
	@Deprecated
	public List<ApiPropConvertItem> sortPropConverters(Map<String, Object> sourceRow) {
		// Keeps every column whatever entity it belongs to, and the comparator is built with an
		// empty order list, so items are ordered purely by convert sequence.
		List<ApiPropConvertItem> items = new ArrayList<>(sourceRow.size());
		for (Map.Entry<String, Object> fieldItem : sourceRow.entrySet()) {
			IApiPropConverter propConverter = getPropConverter(fieldItem.getKey());
			Object value = fieldItem.getValue();
			items.add(new ApiPropConvertItem(propConverter, value));
		}
		items.sort(new ApiPropConvertItemSort());
		return items;
	}

	/**
	 * @param entityType 实体类型：单据、单据分录、关联分录
	 * @param sourceRow 行数据
	 * @return 当前导入数据根据引用字段类型排序好的属性值转换器及业务数值
	 */
	public List<ApiPropConvertItem> sortPropConverters(EntityType entityType,
			Map<String, Object> sourceRow) {
		List<ApiPropConvertItem> items = new ArrayList<>(sourceRow.size());
		for (Map.Entry<String, Object> fieldItem : sourceRow.entrySet()) {
			IApiPropConverter propConverter = getPropConverter(entityType, fieldItem.getKey());
			// Each key is expected to resolve to a converter. Only columns whose property's parent
			// entity name equals the requested entity name, ignoring case, are kept, so a row that
			// mixes header and entry columns yields only this entity's items.
			if ((propConverter.getProp() != null && StringUtils.equalsIgnoreCase(
					propConverter.getProp().getParent().getName(), entityType.getName()))) {
				Object value = fieldItem.getValue();
				items.add(new ApiPropConvertItem(propConverter, value));
			}
			//如果是头上的附件字段，此时getProp()为空
			if (propConverter.getProp() == null && propConverter instanceof ApiAttachmentPanelConverter) {
				Object value = fieldItem.getValue();
				items.add(new ApiPropConvertItem(propConverter, value));
			}
		}

		// Names listed in dataConvertOrder run first in list order, and the rest follow by convert
		// sequence. The list must be set through setDataConvertOrder before a kept converter with
		// a property is compared; an empty list gives pure convert-sequence order.
		items.sort(new ApiPropConvertItemSort(dataConvertOrder));
		return items;
	}


	@Deprecated
	public void addErrorInfos(String errorInfos) {
		// Flat list not tied to any row; only the per-row map is capped and deduplicated.
		this.errorInfos.add(errorInfos);
	}

	@Deprecated
	public List<String> getErrorInfos() {
		return errorInfos;
	}

	/**
	 * Clears both the flat list and the per-row map.
	 */
	public void clearErrorInfos() {
		this.errorInfos.clear();
		this.errorInfo.clear();
	}

	public void addErrorInfo(String errInfo) {
		// Files the message under the row last set with setEntityExcelRowIndex.
		addErrorInfo(entityExcelRowIndex, errInfo);
	}

	public void addErrorInfo(int rowIndex, String errInfo) {
		// Blank messages are dropped.
		if (StringUtils.isBlank(errInfo))
			return;
		List<String> errInfoList = errorInfo.get(rowIndex);
		// Identical messages for the same row are stored once.
		if (CollectionUtils.isNotEmpty(errInfoList) && errInfoList.contains(errInfo))
			return;
		if (CollectionUtils.isEmpty(errInfoList))
			errInfoList = new TreeList<>();
		// 超过50条错误不需要再收集了
		if (limitFieldNum(errInfoList)) {
			// Once a row holds 50 messages, further ones are dropped silently; the 51st error on
			// row 5 is lost.
			return;
		}
		// 如果错误信息超过1000个字符则截取
		errInfo = limitFieldLength(errInfo);
		errInfoList.add(errInfo);
		// Putting the list back is needed only when it was newly created; for an existing list it
		// rewrites the same reference.
		errorInfo.put(rowIndex, errInfoList);
	}

	public boolean limitFieldNum(List<String> errInfoList) {
		// True at size 50, so no row ever stores more than 50 messages.
		return errInfoList.size() >= 50;
	}

	public String limitFieldLength(String errInfo) {
		// Length is counted in UTF-16 chars.
		errInfo = errInfo.length() <= 1000 ? errInfo : errInfo.substring(0, 1000);
		return errInfo;
	}

	public Map<Integer, List<String>> getErrorInfo() {
		return errorInfo;
	}

	public HasPermDimObjResult getHasPermResult() {
		return hasPermResult;
	}

	public void setHasPermResult(HasPermDimObjResult hasPermResult) {
		this.hasPermResult = hasPermResult;
	}

	public ModelEventProxy getModelEventProxy() {
		return modelEventProxy;
	}

	public void setModelEventProxy(ModelEventProxy modelEventProxy) {
		this.modelEventProxy = modelEventProxy;
	}

	public Map<BasedataItem, kd.bos.form.operate.webapi.BizBasedataPk> getBizBasePKs() {
		return bizBasePKs;
	}

	public Map<RefBilldataItem, String> getRefBillPKErrors() {
		return refBillPKErrors;
	}

	public FieldControlRules getFieldControlRules() {
		return fieldControlRules;
	}

	public void setFieldControlRules(FieldControlRules fieldControlRules) {
		this.fieldControlRules = fieldControlRules;
	}

	public BidiMap<Integer, Integer> getEntryRowMappingExcelRows() {
		return entryRowMappingExcelRows;
	}

	public Map<String, QFilter> getEntityOrgIdQFilterMapping() {
		return entityOrgIdQFilterMapping;
	}

	public void setEntityOrgIdQFilterMapping(Map<String, QFilter> entityOrgIdQFilterMapping) {
		this.entityOrgIdQFilterMapping = entityOrgIdQFilterMapping;
	}

	private void initFieldControlRule() {
		String formId = this.model.getDataEntityType().getName();
		// The request user id must parse as a long, otherwise construction fails with
		// NumberFormatException.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		BizAppService bizAppService = (BizAppService) ServiceFactory.getService(BizAppService.class);
		String appId = bizAppService.getAppIdByFormNum(formId);
		// A form with no owning app leaves fieldControlRules null.
		if (StringUtils.isBlank(appId)) {
			return;
		}
		PermissionService permissionService = (PermissionService) ServiceFactory
				.getService(PermissionService.class);
		FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, appId, formId);
		// An empty rule set is kept as null, so callers can treat null as meaning there are no
		// field rules.
		if (fieldControlRules == null || fieldControlRules.getFieldControlRuleDtos() == null
				|| fieldControlRules.getFieldControlRuleDtos().isEmpty()) {
			return;
		}
		this.fieldControlRules = fieldControlRules;
	}

	/**
	 * Property names whose converters run first, in this order; read by sortPropConverters and
	 * passed on to the webapi context.
	 */
	protected List<String> dataConvertOrder;

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public ApiPropConvertContext setDataConvertOrder(List<String> dataConvertOrder) {
		this.dataConvertOrder = dataConvertOrder;
		return this;
	}

	/**
	 * Only stored here and forwarded to the webapi context; isNeedUpdate checks importMode, not
	 * this flag.
	 */
	private boolean checkImportable;

	public void setCheckImportable(boolean checkImportable) {
		this.checkImportable = checkImportable;
	}

	public boolean isCheckImportable() {
		return checkImportable;
	}

	public Optional<List<Long>> getMainOrgSuperiorOrgs() {
		return mainOrgSuperiorOrgs;
	}

	public void setMainOrgSuperiorOrgs(Optional<List<Long>> mainOrgSuperiorOrgs) {
		this.mainOrgSuperiorOrgs = mainOrgSuperiorOrgs;
	}

	public boolean isCacheMainOrgSuperiorOrgs() {
		return isCacheMainOrgSuperiorOrgs;
	}

	public void setCacheMainOrgSuperiorOrgs(boolean cacheMainOrgSuperiorOrgs) {
		isCacheMainOrgSuperiorOrgs = cacheMainOrgSuperiorOrgs;
	}

	public String getAttDirPath() {
		return attDirPath;
	}

	public void setAttDirPath(String attDirPath) {
		this.attDirPath = attDirPath;
	}

	public List<AttachmentPanelAp> getAttachmentPanelAps() {
		return attachmentPanelAps;
	}

	public void setAttachmentPanelAps(List<AttachmentPanelAp> attachmentPanelAps) {
		this.attachmentPanelAps = attachmentPanelAps;
	}

	public List<AttachmentPanelForImportDto> getAttachmentPanelTempUrlList() {
		return attachmentPanelTempUrlList;
	}

	public Set<AttachmentFieldForImportDto> getAttachmentFieldAttPkSet() {
		return attachmentFieldAttPkSet;
	}

	public void recordPkIdsWithOutInDB(MainEntityType entityType, Object pkId) {
		// Ids are grouped per entity name, so an id recorded for one basedata entity does not
		// match another.
		Set<Object> pkIdsWithOutInDB = basedataPkIdsWithOutInDB.computeIfAbsent(entityType.getName(),
				x -> new HashSet<>());
		pkIdsWithOutInDB.add(pkId);
	}

	public boolean existPkIdsWithOutInDB(MainEntityType entityType, Object pkId) {
		// As a side effect, a lookup for an entity not seen before registers an empty set.
		Set<Object> pkIdsWithOutInDB = basedataPkIdsWithOutInDB.computeIfAbsent(entityType.getName(),
				x -> new HashSet<>());
		return pkIdsWithOutInDB.contains(pkId);
	}

	/**
	 * Maps entry row numbers to Excel row numbers. In a BidiMap, putting a value already held
	 * under another key removes that key, so {1→10} followed by {2→10} leaves only {2→10}.
	 */
	public void addEntryRowMappingExcelRowNum(String entryName, Map<Integer, Integer> mapping) {
		// todo key或者value重复，直接覆盖put是否存在问题
		entryRowMappingExcelRows.putAll(mapping);
	}

	/**
	 * Copies the model, event proxy, both basedata maps and the listed flags. Reference-bill maps,
	 * per-row errors, modify, row-match style and attachment state are not carried over. mainOrgId
	 * is passed as the raw field, so an id not yet resolved lazily arrives as null.
	 */
	public kd.bos.form.operate.webapi.ApiPropConvertContext convert2WebApiApiPropConvertContext() {
		kd.bos.form.operate.webapi.ApiPropConvertContext apiPropConvertContext = new kd.bos.form.operate.webapi.ApiPropConvertContext(
				model, modelEventProxy, basePKs, baseObjs);
		apiPropConvertContext.setHasPermResult(hasPermResult);
		apiPropConvertContext.setImportMode(importMode);
		apiPropConvertContext.setNeedUpdateFields(needUpdateFields);
		apiPropConvertContext.setDataConvertOrder(dataConvertOrder);
		apiPropConvertContext.setCheckImportable(checkImportable);
		apiPropConvertContext.setMainOrgId(mainOrgId);
		apiPropConvertContext.getBizBasePKs().putAll(bizBasePKs);
		apiPropConvertContext.getErrorInfos().addAll(errorInfos);
		apiPropConvertContext.setFieldControlRules(fieldControlRules);
		apiPropConvertContext.setMainOrgSuperiorOrgs(mainOrgSuperiorOrgs);
		apiPropConvertContext.setCacheMainOrgSuperiorOrgs(isCacheMainOrgSuperiorOrgs);
		return apiPropConvertContext;
	}

	/**
	 * Entry data of the current focus row, used when importing entries.
	 */
	public DynamicObjectCollection getCurrentEntryList() {
		return currentEntryList;
	}

	public void setCurrentEntryList(DynamicObjectCollection currentEntryList) {
		this.currentEntryList = currentEntryList;
	}

	public ImportEntryTypeEnum getImportEntryType() {
		return importEntryType;
	}

	public void setImportEntryType(ImportEntryTypeEnum importEntryType) {
		this.importEntryType = importEntryType;
	}
}
