/*
 * Resolves the base-data references in a batch of import rows to primary keys and then loads the
 * referenced objects, keeping every result in the shared ApiPropConverterContextPlus.
 * buildRowMapperCache is the entry point, and its steps run in a fixed order. First it resolves
 * organisation references, because their ids feed the org-scoped lookups that follow. Next it
 * sorts each reference into either a known id or a search by number, name or another property. It
 * then registers each imported row's own keys, batch-queries the database once per distinct search
 * item, and lets plugins adjust any ambiguous matches. Finally it loads objects for all resolved
 * ids and merges the per-row maps into global ones.
 */
package kd.bos.form.impt.basecache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.operate.imptapi.ApiFilter;
import kd.bos.form.operate.imptapi.RowMapper;
import kd.bos.form.operate.webapi.BizBasedataPk;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.utils.ConvertResult;
import kd.bos.utils.ImportConvertUtils;
import kd.bos.utils.ImportFilterUtil;
import kd.bos.utils.ImportNameVersionHandler;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Holds no result state of its own: every lookup, id, loaded object and error is written into the
 * context passed to the constructor. This lets later converters read it per row or globally.
 */
public class BasedataPropCache {

  private static final Log log = LogFactory.getLog(BasedataPropCache.class);

  /**
   * Maps each ImportBillData row to the target DynamicObject being built, and supplies the import
   * monitor used around plugin events.
   */
  private final MetadataContext metadataContext;

  /**
   * Shared per-import store: searched items, found pks, business pks with errors, loaded objects,
   * org info, main org id and error list all live here.
   */
  private final ApiPropConverterContextPlus context;

  /**
   * Primary key property of the entity being imported. cacheCurId reads it from, and writes it
   * into, each row's target object.
   */
  private final PKFieldProp pkFieldProp;

  /**
   * Resource project key passed to ResManager for every localized message in this class.
   */
  private static final String BOS_IMPORT = "bos-import";

  public BasedataPropCache(
      MetadataContext metadataContext,
      ApiPropConverterContextPlus context,
      PKFieldProp pkFieldProp) {
    this.context = context;
    this.pkFieldProp = pkFieldProp;
    this.metadataContext = metadataContext;
  }

  /**
   * Catches KDBizException only. For example, an id conversion failure in batchLoadBaseObjsFromDB
   * ends the remaining steps and becomes one context error rather than propagating.
   */
  public void buildRowMapperCache(List<ImportCacheBasedata> importBasedatas) {
    try {
      // 分离出组织与主组织，优先导入组织的pk
      List<ImportCacheBasedata> importCacheBasedatasFromMainOrg =
          importBasedatas.stream()
              .filter(x -> MainOrgProp.class == x.getProp().getClass())
              .collect(Collectors.toList());
      List<ImportCacheBasedata> importCacheBasedatasFromOrg =
          importBasedatas.stream()
              .filter(x -> OrgProp.class == x.getProp().getClass())
              .collect(Collectors.toList());
      // Main-org references are placed ahead of org references, so the main org id is set in the
      // context before plain org props are resolved. Only props whose runtime class is exactly
      // MainOrgProp or OrgProp are picked.
      List<ImportCacheBasedata> collect = new ArrayList<>(importCacheBasedatasFromMainOrg);
      collect.addAll(importCacheBasedatasFromOrg);
      parseAndCacheOrgId(collect);

      // Org maps that were resolved above now carry an "id" entry, so this loop routes them to
      // cacheBasedataId rather than a property search.
      for (ImportCacheBasedata importBasedata : importBasedatas) {
        // 收集数据的过程可能抛出异常，这个上下文信息放在外面
        context.setCurrentImportBillData(importBasedata.getImportBillData());
        // 解析过程不抛异常，无法解析的引用无pkId
        if (checkMasterIdFromBasedataObj(importBasedata)) {
          // 数据包中直接带了内码
          cacheBasedataId(importBasedata);
        } else {
          // 数据包中是基础资料名称或基础资料简单属性
          cacheBasedataItem(importBasedata);
        }
      }

      // Runs after all references are collected. It uses the main org id set during org parsing to
      // key each row's own number and name entries.
      for (ImportCacheBasedata importBasedata : importBasedatas) {
        cacheCurId(importBasedata);
      }
      // PK lookup must precede object loading, because it adds the pks it finds to the per-row
      // search pks that batchLoadBaseObjsFromDB reads.
      batchLoadBasePKsFromDB();
      batchLoadBaseObjsFromDB();
      collectionBasePk();
    } catch (KDBizException bizException) {
      getContext().addErrorInfo(bizException.getMessage());
    }
  }

  /**
   * Writes each resolved org id back into the source map under "id". The value is a Long stored
   * through a raw Map. Only a MainOrgProp result updates the context main org id, and org ids that
   * do not resolve (0 or null) leave the map untouched.
   */
  private void parseAndCacheOrgId(List<ImportCacheBasedata> importCacheBasedatas) {
    // 为了方便过滤和计算是否需要对主组织或组织赋pk，在这里统一赋值。
    for (ImportCacheBasedata importCacheBasedata : importCacheBasedatas) {
      Object basedataObj = importCacheBasedata.getBasedataObj();
      if (!validateImportportForOrg(importCacheBasedata, basedataObj)) {
        continue;
      }
      if (!(basedataObj instanceof Map)) {
        continue;
      }
      context.setCurrentImportBillData(importCacheBasedata.getImportBillData());
      // Returns 0 when neither an "id" entry nor a database match yields an id, so the check below
      // skips the write.
      Long orgId = parseSourceDataIfMap(importCacheBasedata, basedataObj);
      if (orgId != null && orgId > 0) {
        ((Map) basedataObj).put("id", orgId);
        if (importCacheBasedata.getProp() instanceof MainOrgProp) {
          context.setMainOrgId(orgId);
        }
      }
    }
  }

  /**
   * Returns true when the map already has an "id" key, or when the value under the chosen import
   * property is non-blank. For example, {number: "1001"} with no importprop checks the type's
   * number property, which is non-blank, so it returns true.
   */
  private boolean validateImportportForOrg(
      ImportCacheBasedata importCacheBasedata, Object basedataObj) {
    if (!(basedataObj instanceof Map)) {
      return false;
    }
    Map<String, String> valueMap = (Map<String, String>) basedataObj;
    String importprop = valueMap.get("importprop");
    if (StringUtils.isBlank(importprop)) {
      // Without an explicit importprop, "number" is preferred when present, otherwise "name". The
      // choice is then mapped to the referenced type's real property key.
      importprop = valueMap.containsKey("number") ? "number" : "name";
      // 基础资料没有编码名词简单属性
      BasedataEntityType refPropType =
          (BasedataEntityType) ((BasedataProp) importCacheBasedata.getProp()).getComplexType();
      if (refPropType == null) {
        return false;
      }
      importprop = convertDefaultImportProp(refPropType, importprop);
    }
    // A map holding only blank values, such as {number: ""}, fails here, so empty org cells are
    // never looked up.
    return valueMap.containsKey("id") || !StringUtils.isBlank(valueMap.get(importprop));
  }

  /**
   * Any value other than "name" maps to the number property, so an unknown key is treated as
   * number.
   */
  private String convertDefaultImportProp(BasedataEntityType refPropType, String importprop) {
    if ("name".equals(importprop)) {
      importprop = refPropType.getNameProperty();
    } else {
      importprop = refPropType.getNumberProperty();
    }
    return importprop;
  }

  /**
   * The single-element array is a mutable holder, so the ifPresent lambda can set the result.
   */
  private Long parseSourceDataIfMap(ImportCacheBasedata importCacheBasedata, Object basedataObj) {
    Long[] orgId = {0L};
    if (!(basedataObj instanceof Map)) {
      return orgId[0];
    }
    Map<String, String> orgVal = (Map) basedataObj;
    Optional<BasedataItem> orgItem = buildBasedataItemFromOrg(importCacheBasedata, orgVal);
    if (!orgItem.isPresent()) {
      // 如果创建基础资料定位字段时上一步实例化失败，orgVal中可能有id属性
      tryParseOrgIdFormSourceData(orgVal, orgId);
    }
    // 如果有orgItem则试图从orgItem中解析id
    orgItem.ifPresent(basedataItem -> tryParseOrgIdFormOrgItem(basedataItem, orgId));
    return orgId[0];
  }

  /**
   * Builds an org lookup item with org id 0, so the search is not itself scoped to an
   * organisation. An explicit importprop is used as the search key unchanged, and only the default
   * number and name keys are translated to the type's property names.
   */
  private Optional<BasedataItem> buildBasedataItemFromOrg(
      ImportCacheBasedata importCacheBasedata, Map<String, String> orgVal) {
    if (orgVal.containsKey("id")) {
      // 已带内码，不构建定位字段
      return Optional.empty();
    }
    BasedataEntityType refPropType =
        (BasedataEntityType) ((BasedataProp) importCacheBasedata.getProp()).getComplexType();
    String importprop = orgVal.get("importprop");

    String dataType = importprop;
    if (StringUtils.isBlank(importprop)) {
      importprop = orgVal.containsKey("number") ? "number" : "name";
      dataType = convertDefaultImportProp(refPropType, importprop);
    }

    MasterBasedataProp masterIdProp = null;
    BasedataEntityType refMasterType = null;
    // For this masterid type, the search goes through the master property. A null master property
    // leaves refMasterType null and falls back to a direct search.
    if (refPropType.getMasteridType() == 2) {
      masterIdProp = (MasterBasedataProp) refPropType.findProperty(refPropType.getMasteridPropName());
      if (masterIdProp != null) {
        refMasterType = (BasedataEntityType) masterIdProp.getComplexType();
      }
    }
    String searchKey = dataType;
    String searchValue = orgVal.get(importprop);
    // 如果是主版转引用,需要从引用的内码属性中取内码
    if (refMasterType != null) {
      // For example, a master property "masterid" and data type "number" give the dotted key
      // "masterid.number". The search value stays the raw cell value.
      searchKey = masterIdProp.getName() + "." + dataType;
    }

    if (StringUtils.isBlank(searchKey)) {
      // 如果查询字段为空，不应该进到这个条件
      return Optional.empty();
    }
    // The version-control value is computed from the row's entity type and source object, and is
    // carried in the item for later version-aware lookups.
    String controlVersionDate = ImportNameVersionHandler.getVersionControl(BasedataItemUtil.getDataEntityType(importCacheBasedata),BasedataItemUtil.getImportSourceObject(importCacheBasedata));

    return Optional.of(
        new BasedataItem(
            importCacheBasedata.getProp().getName(),
            refPropType.getName(),
            refPropType,
            0L,
            searchKey,
            searchValue,
            null,
            controlVersionDate));
  }

  /**
   * Only reached when no lookup item was built, which happens when the map already holds an "id"
   * key. A non-numeric id makes Long.valueOf throw.
   */
  private void tryParseOrgIdFormSourceData(Map<String, String> orgVal, Long[] orgId) {
    // 如果创建基础资料定位字段时上一步实例化失败，orgVal中可能有id属性
    if (orgVal.containsKey("id")) {
      Object id = orgVal.get("id");
      if (id != null) {
        orgId[0] = Long.valueOf(id.toString());
      }
    }
  }

  /**
   * The global basePKs map serves as a cache. A second row naming the same org by the same key and
   * value reuses the id without another query.
   */
  private void tryParseOrgIdFormOrgItem(BasedataItem orgItem, Long[] orgId) {
    if (context.getBasePKs().containsKey(orgItem)) {
      orgId[0] = (Long) context.getBasePKs().get(orgItem);
      return;
    }
    if (StringUtils.isBlank(orgItem.getSearchValue())) {
      // 编码与名称都为空，返回0
      return;
    }
    List<String> orgNumbers = new ArrayList<>();
    orgNumbers.add(orgItem.getSearchValue());
    // A one-value list yields an "=" filter, plus permission filters when permission checks are
    // on.
    ApiFilter filter = buildBaseDataFilter(orgItem, orgNumbers);
    IBaseDataService baseDataService =
        (IBaseDataService) getContext().getModel().getService(IBaseDataService.class);
    DynamicObjectCollection objColl =
        baseDataService.queryBaseData(
            orgItem.getEntityNumber(), 0L, filter.toQFilter(), "id," + orgItem.getSearchKey());
    if (objColl == null || objColl.isEmpty()) {
      // 查询不到则返回0
      return;
    }
    // If several orgs match, the first returned row's id is taken without reporting a duplicate.
    orgId[0] = (Long) objColl.get(0).get("id");
    getContext().getBasePKs().put(orgItem, orgId[0]);
    // Org info is recorded by search key, for use in messages. getUseOrgInfo reads only the
    // "number" and "name" keys from this map.
    getContext()
        .getOrgInfoMap()
        .computeIfAbsent(orgId[0], map -> new HashMap<>(1))
        .put(orgItem.getSearchKey(), orgItem.getSearchValue());
  }

  /**
   * 内码 基础资料对象，包含id
   *
   * @return 传入的是内码返回true，传入的是基础资料对象需要进一步拆解（通过解析）
   */
  private boolean checkMasterIdFromBasedataObj(ImportCacheBasedata importBasedata) {
    // Non-map values, such as a plain string, are never treated as an id and go to
    // cacheBasedataItem.
    Object value = importBasedata.getBasedataObj();
    if (!(value instanceof Map)) {
      return false;
    }
    Map<String, String> map = (Map<String, String>) value;
    Object id = map.get("id");
    // 直接传入内码
    if (StringUtils.isBlank(id)) {
      return false;
    }
    BasedataEntityType complexType =
        (BasedataEntityType) ((BasedataProp) importBasedata.getProp()).getComplexType();
    // A null complex type sends the reference to the item path, where BasedataItemUtil decides
    // what to do.
    return complexType != null;
  }

  /**
   * Known ids skip the property search entirely. They are only collected per row and per
   * referenced type, for the later object load.
   */
  private void cacheBasedataId(ImportCacheBasedata importBasedata) {
    Map<String, String> map = (Map<String, String>) importBasedata.getBasedataObj();
    Object id = map.get("id");
    BasedataEntityType complexType =
        (BasedataEntityType) ((BasedataProp) importBasedata.getProp()).getComplexType();
    Map<BasedataEntityType, Set<Object>> searchPKs =
        getContext().getSearchPksByImportBill(importBasedata.getImportBillData());
    if (!searchPKs.containsKey(complexType)) {
      searchPKs.put(complexType, new HashSet<>());
    }
    // The set removes a repeated id within one row and type.
    searchPKs.get(complexType).add(id);
  }

  /**
   * Groups references by row and by item with its search value removed. Rows asking for the same
   * field with different values share one key, and the values gather in its set for one batched
   * query.
   */
  private void cacheBasedataItem(ImportCacheBasedata importBasedata) {
    BasedataItem item = BasedataItemUtil.buildBasedataItem(context, importBasedata);
    if (item == null) {
      return;
    }
    // The lookup uses the item with its value still set, before it is cleared below.
    if (getContext().getBasePksByImportBill(importBasedata.getImportBillData()).containsKey(item)) {
      // 缓存中已有，无需再查
      return;
    }
    String searchValue = item.getSearchValue();
    // Mutates the freshly built item. Its value is restored per search value later through
    // BasedataItemUtil.createInstanceWithCopy.
    item.setSearchValue(null);
    Map<BasedataItem, Set<String>> searchItems =
        getContext().getSearchItemByImportBill(importBasedata.getImportBillData());
    if (!searchItems.containsKey(item)) {
      Set<String> searchValues = new HashSet<>();
      searchItems.put(item, searchValues);
    }
    searchItems.get(item).add(searchValue);
  }

  /**
   * Registers the row's own record under its number and under its name. References in this row
   * that name the same type, org, key and value then hit these entries in buildSearchStruct and
   * skip the database.
   */
  private void cacheCurId(ImportCacheBasedata importBasedata) {
    // 为当前行生成内码（如为空），并按当前行的编码、名称缓存该内码
    DynamicObject targetObj =
        metadataContext.getDataEntityByImportRowMapper(importBasedata.getImportBillData());
    IDataEntityType dataEntityType = targetObj.getDataEntityType();
    if (!(dataEntityType instanceof BasedataEntityType)) {
      // 只处理基础资料
      return;
    }
    BasedataEntityType bdType = (BasedataEntityType) dataEntityType;
    Object pkValue = pkFieldProp.getValueFast(targetObj);
    // When the comparator reports the pk as empty, a new id is generated. It is a string id for
    // varchar keys, otherwise a global long id, and it is written into the target object so the
    // cached pk and the saved record agree.
    if (pkFieldProp.getValueComparator().compareValue(pkValue)) {
      pkValue =
          pkFieldProp instanceof VarcharProp
              ? DB.genStringIds("", 1)[0]
              : DB.genGlobalLongId();
      pkFieldProp.setValueFast(targetObj, pkValue);
    }
    String searchKey = null;
    String searchValue = null;
    Map<String, Object> sourceObj = importBasedata.getImportBillData().getSourceObj();

      String controlVersionDate = ImportNameVersionHandler.getVersionControl(BasedataItemUtil.getDataEntityType(importBasedata),BasedataItemUtil.getImportSourceObject(importBasedata));
    // The number cell is cast to String, so a non-string number value would fail here.
    if (sourceObj.containsKey("number")) {
      searchKey = bdType.getNumberProperty();
      searchValue = (String) sourceObj.get("number");
      BasedataItem currItem =
          new BasedataItem(
              bdType.getName(),
              bdType.getName(),
              bdType,
              getContext().getMainOrgId(),
              searchKey,
              searchValue,
              null,
              controlVersionDate);
      // The org in the key is the context main org id, so these entries match only references
      // built with that same org.
      getContext().getBasePksByImportBill(importBasedata.getImportBillData()).put(currItem, pkValue);
    }
    if (sourceObj.containsKey("name")) {
      searchKey = bdType.getNameProperty();
      Object nameObj = sourceObj.get("name");
      // A multilingual name map is turned into its LocaleString text. Any other value is used
      // through String.valueOf, so a null name becomes the text "null".
      if (nameObj instanceof Map) {
        searchValue = LocaleString.fromMap((Map<String, String>) nameObj).toString();
      } else {
        // 数据包中存在非I18N场景
        searchValue = String.valueOf(nameObj);
      }
      BasedataItem currItem =
          new BasedataItem(
              bdType.getName(),
              bdType.getName(),
              bdType,
              getContext().getMainOrgId(),
              searchKey,
              searchValue,
              null,
              controlVersionDate);
      getContext().getBasePksByImportBill(importBasedata.getImportBillData()).put(currItem, pkValue);
    }
  }

  public ApiPropConverterContextPlus getContext() {
    return context;
  }

  /**
   * Does nothing when no row has a pending property search. Otherwise it builds deduplicated
   * queries, runs them, resolves unique hits, lets plugins review the rest, and records final
   * business pks or errors.
   */
  private void batchLoadBasePKsFromDB() {
    if (getContext().getSearchItemsAtImportBill().isEmpty()) {
      return;
    }
    //  检索条件，数据获取结果
    Map<BasedataItem, Map<String, ImportBillData>> searchInDBAtBasedataItem = new HashMap<>();
    Map<BasedataItem, Map<ImportBillData, List<String>>> searchInCacheAtBasedataItem =
        new HashMap<>();
    // After this call, each distinct value per item appears once in the DB map, and its repeats
    // sit in the cache map.
    buildSearchStruct(searchInDBAtBasedataItem, searchInCacheAtBasedataItem);

    // 搜索过滤条件缓存
    Map<BasedataItem, ApiFilter> filtersAtBaseItemCache = new HashMap<>();
    // 从DB获取并构建结果
    Map<ImportBillData, Map<BasedataItem, List<Object>>> searchResultAtRowMapper =
        searchAndBuildResult(
            searchInDBAtBasedataItem, searchInCacheAtBasedataItem, filtersAtBaseItemCache);

    // 收集pk
    Map<ImportBillData, Map<BasedataEntityType, List<Object>>> pkIdsFromEntityTypeAtRowMapper =
        new HashMap<>();
    // Unique matches are moved out of the search results here, so the plugin event and the error
    // step only see ambiguous or empty results.
    collectionPkIdFromSearchResult(searchResultAtRowMapper, pkIdsFromEntityTypeAtRowMapper);

    // 触发全局事件
    for (Map.Entry<ImportBillData, Map<BasedataItem, List<Object>>> entry :
        searchResultAtRowMapper.entrySet()) {
      // One event per row. A row whose results were all unique still fires, with an empty map.
      fireEventForConfirmUnionPkId(entry.getKey(), entry.getValue());
    }

    // 最终结果中的集合更新到业务结果集，并收集searchPK以loadObj
    collectionBizPkIdFromSearchResult(
        searchResultAtRowMapper, pkIdsFromEntityTypeAtRowMapper, filtersAtBaseItemCache);
    // Adds every pk resolved above to the context search pks, so the following object load
    // includes them.
    injectSearchPks(pkIdsFromEntityTypeAtRowMapper);
  }

  /**
   * Removes from the work list blank values and values this row already has a pk for. Each
   * remaining value goes to the DB map for the first row that asks for it, and later rows asking
   * for the same item and value go to the cache map.
   */
  private void buildSearchStruct(
      Map<BasedataItem, Map<String, ImportBillData>> searchInDBAtBasedataItem,
      Map<BasedataItem, Map<ImportBillData, List<String>>> searchInCacheAtBasedataItem) {
    for (Map.Entry<ImportBillData, Map<BasedataItem, Set<String>>> entryAtRowMapper :
        getContext().getSearchItemsAtImportBill().entrySet()) {
      // 每行导入数据的搜索
      ImportBillData rowMapper = entryAtRowMapper.getKey();
      Map<BasedataItem, Set<String>> searchValuesAtBaseItem = entryAtRowMapper.getValue();
      for (Map.Entry<BasedataItem, Set<String>> searchValuesAtBaseItemEntry :
          searchValuesAtBaseItem.entrySet()) {
        // 该行导入数据的基础资料属性定位
        BasedataItem basedataItem = searchValuesAtBaseItemEntry.getKey();
        // 获取该基础资料属性上的每个定位字段申请的基础资料属性搜索字段
        List<String> searchValues =
            searchValuesAtBaseItemEntry
                .getValue()
                .stream()
                .filter(
                    searchValue -> {
                      BasedataItem basedataItemWithSearchValue =
                          BasedataItemUtil.createInstanceWithCopy(basedataItem, searchValue);
                      // Assumes this row already has a basePKs map. A blank value records a null
                      // pk, so the search is not repeated.
                      Map<BasedataItem, Object> basePKs =
                          getContext().getBasePKsAtImportBill().get(rowMapper);
                      if (StringUtils.isBlank(searchValue)) {
                        // 搜索值为空，直接记为无结果，不再查询
                        basePKs.put(basedataItemWithSearchValue, null);
                        return false;
                      }
                      if (basePKs.containsKey(basedataItemWithSearchValue)) {
                        // 以前轮次已经查过，直接取结果
                        return false;
                      }
                      return true;
                    })
                .collect(Collectors.toList());
        for (String searchValue : searchValues) {
          // searchInDB一轮次中每个编码搜索一次
          // 其余重复值缓存，基于这些数值构建结果
          Map<String, ImportBillData> searchInDB =
              searchInDBAtBasedataItem.computeIfAbsent(basedataItem, s -> new HashMap<>());
          // For example, rows R1 and R2 both asking for value "A01" on one item give DB {A01→R1}
          // and cache {R2→[A01]}, so a single query serves both rows.
          if (!searchInDB.containsKey(searchValue)) {
            searchInDB.put(searchValue, rowMapper);
          } else {
            // 缓存这些数值
            searchInCacheAtBasedataItem
                .computeIfAbsent(basedataItem, s -> new HashMap<>())
                .computeIfAbsent(rowMapper, s -> new ArrayList<>())
                .add(searchValue);
          }
        }
      }
    }
  }

  /**
   * 按基础资料属性定位批量查询DB，并构建每行导入数据的搜索结果。
   *
   * @param searchInDBAtBasedataItem 属性定位结构，用于构建结果
   * @param searchInCacheAtBasedataItem 读缓存到结果，请严格保证在searchInDBAtBasedataItem构建完成后再执行此过程
   * @param filtersAtBaseItemCache 过滤条件缓存，最后this.bizBases输出用
   * @return 批量的结构搜索结果
   */
  private Map<ImportBillData, Map<BasedataItem, List<Object>>> searchAndBuildResult(
      Map<BasedataItem, Map<String, ImportBillData>> searchInDBAtBasedataItem,
      Map<BasedataItem, Map<ImportBillData, List<String>>> searchInCacheAtBasedataItem,
      Map<BasedataItem, ApiFilter> filtersAtBaseItemCache) {
    //  数据获取结果
    Map<ImportBillData, Map<BasedataItem, List<Object>>> searchResultAtRowMapper = new HashMap<>();
    // Each item runs one query covering all its distinct values. The results are then spread to
    // the first requester and to the cached repeats.
    for (Map.Entry<BasedataItem, Map<String, ImportBillData>> searchInDBEntry :
        searchInDBAtBasedataItem.entrySet()) {
      // 基础资料属性定位
      BasedataItem basedataItem = searchInDBEntry.getKey();
      // 获取该基础资料属性上的每个定位字段申请的基础资料属性搜索字段
      Map<String, ImportBillData> searchValueInDB = searchInDBEntry.getValue();

      // Several values become one "in" condition. A single value becomes "=".
      ApiFilter filters =
          buildBaseDataFilter(basedataItem, new ArrayList<>(searchValueInDB.keySet()));
      // The filter is kept under the value-less item, so the error messages can rebuild the same
      // key later with createInstanceWithCopy(item, null).
      filtersAtBaseItemCache.putIfAbsent(basedataItem, filters);

      // The map goes from each returned search-key value to its distinct pks. A value that matched
      // nothing has no entry.
      Map<String, List<Object>> pkIdsAtSearchValue =
          queryBasePksFromBaseItem(basedataItem, filters);

      // 填充并最终输出，这里结果键是多种不同来源的BasedataItem
      buildSearchResultFormSearchInDB(
          searchResultAtRowMapper, basedataItem, pkIdsAtSearchValue, searchValueInDB);

      // Must run after the DB results are placed. It reads the same pk map for the repeated
      // values, and a null cache map is skipped.
      buildSearchResultFormSearchInCache(
          searchResultAtRowMapper,
          basedataItem,
          pkIdsAtSearchValue,
          searchInCacheAtBasedataItem.get(basedataItem));
    }
    return searchResultAtRowMapper;
  }

  /**
   * Queries ids and the search key through IBaseDataService, scoped to the item's org and its
   * version-control date. Rows are grouped by search-key value. For example, rows (1, "A01"), (2,
   * "A01"), (3, "A02") give {A01:[1,2], A02:[3]}.
   */
  private Map<String, List<Object>> queryBasePksFromBaseItem(
      BasedataItem basedataItem, ApiFilter filters) {

    Set<Object> bdIdsForOrg = null;
    QFilter orgFilter = null;
    // An org filter is built only for assistant-data props with a non-zero org. Other props rely
    // on the org argument of the query itself.
    if (basedataItem.getOrgId() != null && basedataItem.getOrgId() != 0L) {
      IDataEntityProperty baseProp = getContext().getModel().getProperty(basedataItem.getFieldKey());
      if (baseProp instanceof AssistantProp) {
        // 如果是辅助资料属性，org为组织维度，筛选org使用这个属性建的辅助资料
        // 获取该组织使用的辅助资料
        AssistantProp assistantProp = (AssistantProp) baseProp;
        orgFilter =
            AssistantDataServiceHelper.getAssistantDataFilter(
                Long.parseLong(assistantProp.getAsstTypeId()), basedataItem.getOrgId());
        // asstData.pk in bd.id
      }
    }
    if (CollectionUtils.isNotEmpty(filters.getFilters())) {
      for (int i = 0; i < filters.getFilters().size(); i++) {
        QFilter qFilter = filters.getFilters().get(i);
        if (qFilter != null) {
          log.info("[导入基础资料缓存查询条件" + i + "：] " + qFilter);
        }
      }
    }
    // An "id in set" assistant filter is applied after the query, as a membership test on returned
    // ids, instead of becoming a query condition.
    if (orgFilter != null
        && StringUtils.equals(orgFilter.getProperty(), "id")
        && StringUtils.equals(orgFilter.getCP(), "in")
        && (orgFilter.getValue() instanceof Set)) {
      // 如果是辅助资料筛选in，则直接使用这些id取bd
      // asstData.pk in bd.id
      @SuppressWarnings("unchecked")
      Set<Object> ids = (Set<Object>) orgFilter.getValue();
      bdIdsForOrg = ids;
      // 使用null表明不增加这个条件
      orgFilter = null;
    }
    // Any other assistant filter is added to the query, and a "within orgs where X=Y" phrase is
    // added for error messages.
    if (orgFilter != null) {
      filters.getFilters().add(orgFilter);
      List<String> useOrgInfo = getUseOrgInfo(basedataItem.getOrgId());

      filters
          .getCommonfilterDesc()
          .add(
              String.format(
                  ResManager.loadKDString(
                      "在“%1$s=%2$s“的使用组织中",
                      "BasedataPropCache_0",
                      BOS_IMPORT,
                      new Object[0]),
                  useOrgInfo.get(0),
                  useOrgInfo.get(1)));
    }
    Map<String, List<Object>> pkIdsAtSearchValue = new HashMap<>();
    String fields = "id," + basedataItem.getSearchKey();
    IBaseDataService baseDataService =
        (IBaseDataService) ServiceFactory.getService(IBaseDataService.class);
    // A null org id is passed to the query as is. The 0/null check above only governs the
    // assistant filter.
    DynamicObjectCollection objColl =
        baseDataService.queryBaseDataByDate(
            basedataItem.getEntityNumber(),
            basedataItem.getOrgId(),
            filters.toQFilter(),
            fields,
            ImportNameVersionHandler.parseVersionControlDate(basedataItem.getVersionControl()));
    for (DynamicObject dynamicObject : objColl) {
      Object pkValue = dynamicObject.get("id");
      String searchValue = dynamicObject.getString(basedataItem.getSearchKey());
      // 收集结果分发至每一个使用方
      // 过滤掉非orgIds指向的bd
      if (bdIdsForOrg != null && !bdIdsForOrg.contains(pkValue)) {
        // Rows whose id is outside the assistant-data id set are dropped.
        continue;
      }
      List<Object> curSearchResult = pkIdsAtSearchValue.get(searchValue);
      // Skips a pk already listed for this value, so repeated rows from the query do not make a
      // single match look like a duplicate.
      if (curSearchResult != null && curSearchResult.contains(pkValue)) {
        continue;
      }
      pkIdsAtSearchValue.computeIfAbsent(searchValue, s -> new ArrayList<>(1)).add(pkValue);
    }
    return pkIdsAtSearchValue;
  }

  /**
   * Returns a two-element list of a label and a value for the org phrase. A cached number is
   * preferred, then a cached name, otherwise the "id" label with the raw org id.
   */
  private List<String> getUseOrgInfo(Long orgId) {
    List<String> nameNumber = new ArrayList<>(2);
    Map<Long, Map<String, String>> orgInfoMap = getContext().getOrgInfoMap();
    if (MapUtils.isEmpty(orgInfoMap) || !orgInfoMap.containsKey(orgId)) {
      nameNumber.add(ResManager.loadKDString("内码", "BasedataPropCache_1", BOS_IMPORT, new Object[0]));
      nameNumber.add(String.valueOf(orgId));
      return nameNumber;
    }
    Map<String, String> orgInfo = orgInfoMap.get(orgId);
    if (MapUtils.isNotEmpty(orgInfo) && orgInfo.containsKey("number")) {
      nameNumber.add(ResManager.loadKDString("编码", "BasedataPropCache_2", BOS_IMPORT, new Object[0]));
      nameNumber.add(orgInfo.get("number"));
      return nameNumber;
    } else if (MapUtils.isNotEmpty(orgInfo) && orgInfo.containsKey("name")) {
      nameNumber.add(ResManager.loadKDString("名称", "BasedataPropCache_3", BOS_IMPORT, new Object[0]));
      nameNumber.add(orgInfo.get("name"));
      return nameNumber;
    } else {
      nameNumber.add(ResManager.loadKDString("内码", "BasedataPropCache_1", BOS_IMPORT, new Object[0]));
      nameNumber.add(String.valueOf(orgId));
      return nameNumber;
    }
  }

  /**
   * Places the queried result for each value under the row that first asked for it.
   */
  private void buildSearchResultFormSearchInDB(
      Map<ImportBillData, Map<BasedataItem, List<Object>>> searchResultAtRowMapper,
      BasedataItem basedataItem,
      Map<String, List<Object>> pkIdsAtSearchValue,
      Map<String, ImportBillData> searchValueInDB) {
    for (Map.Entry<String, ImportBillData> entry : searchValueInDB.entrySet()) {
      String searchValue = entry.getKey();
      ImportBillData rowMapper = entry.getValue();
      injectSearchResultAtRomMapper(
          searchResultAtRowMapper, basedataItem, pkIdsAtSearchValue, rowMapper, searchValue);
    }
  }

  /**
   * Gives the repeated requests the same pk list that the first requester got. An absent or empty
   * cache map adds nothing.
   */
  private void buildSearchResultFormSearchInCache(
      Map<ImportBillData, Map<BasedataItem, List<Object>>> searchResultAtRowMapper,
      BasedataItem basedataItem,
      Map<String, List<Object>> pkIdsAtSearchValue,
      Map<ImportBillData, List<String>> rowMapperListMap) {
    if (rowMapperListMap == null || rowMapperListMap.isEmpty()) {
      return;
    }
    for (Map.Entry<ImportBillData, List<String>> entry : rowMapperListMap.entrySet()) {
      ImportBillData rowMapper = entry.getKey();
      List<String> searchValues = entry.getValue();
      for (String searchValue : searchValues) {
        injectSearchResultAtRomMapper(
            searchResultAtRowMapper, basedataItem, pkIdsAtSearchValue, rowMapper, searchValue);
      }
    }
  }

  /**
   * Keys the result by the item with its value restored. putIfAbsent keeps the first result when a
   * row asks twice for the same item and value.
   */
  private void injectSearchResultAtRomMapper(
      Map<ImportBillData, Map<BasedataItem, List<Object>>> searchResultAtRowMapper,
      BasedataItem basedataItem,
      Map<String, List<Object>> pkIdsAtSearchValue,
      ImportBillData rowMapper,
      String searchValue) {
    BasedataItem basedataItemWithSearchValue =
        BasedataItemUtil.createInstanceWithCopy(basedataItem, searchValue);
    List<Object> pkIds = pkIdsAtSearchValue.get(searchValue);
    // A fresh empty list marks "searched, nothing found", so the later step can build a not-found
    // error.
    if (CollectionUtils.isEmpty(pkIds)) {
      searchResultAtRowMapper
          .computeIfAbsent(rowMapper, s -> new HashMap<>())
          .putIfAbsent(basedataItemWithSearchValue, new ArrayList<>(1));
      return;
    }
    // The pk list is shared, not copied, between all rows asking for the same value.
    searchResultAtRowMapper
        .computeIfAbsent(rowMapper, s -> new HashMap<>())
        .putIfAbsent(basedataItemWithSearchValue, pkIds);
  }

  /**
   * Only single matches are taken here. They go to the per-row basePKs and to the pk list for
   * object loading. Lists with zero or several pks stay for the event and the error step.
   */
  private void collectionPkIdFromSearchResult(
      Map<ImportBillData, Map<BasedataItem, List<Object>>> searchResultAtRowMapper,
      Map<ImportBillData, Map<BasedataEntityType, List<Object>>> pkIdsFromEntityTypeAtRowMapper) {
    for (Map.Entry<ImportBillData, Map<BasedataItem, List<Object>>> entry :
        searchResultAtRowMapper.entrySet()) {
      ImportBillData rowMapper = entry.getKey();
      // 遍历时需要删除元素，使用iterator
      Map<BasedataItem, List<Object>> searchResult = entry.getValue();
      Iterator<Map.Entry<BasedataItem, List<Object>>> searchResultEntryIterator =
          searchResult.entrySet().iterator();
      while (searchResultEntryIterator.hasNext()) {
        Map.Entry<BasedataItem, List<Object>> searchResultEntry = searchResultEntryIterator.next();
        BasedataItem basedataItem = searchResultEntry.getKey();
        List<Object> searchPkIds = searchResultEntry.getValue();
        // 只处理查询到唯一结果的情况
        if (searchPkIds != null && searchPkIds.size() == 1) {
          // The list is grouped by the referenced type, so the pks can be loaded in one batch per
          // type.
          pkIdsFromEntityTypeAtRowMapper
              .computeIfAbsent(rowMapper, s -> new HashMap<>())
              .computeIfAbsent(basedataItem.getRefBDType(), s -> new ArrayList<>())
              .add(searchPkIds.get(0));
          // putIfAbsent keeps a pk set earlier, such as a row's own id from cacheCurId, over a
          // query match for the same item.
          getContext()
              .getBasePksByImportBill(rowMapper)
              .putIfAbsent(basedataItem, searchPkIds.get(0));
          // 删除已经搜索到唯一的值，迭代中删除
          searchResultEntryIterator.remove();
        }
      }
    }
  }

  /**
   * Passes the row's remaining results to the model's plugins, through a three-level RowMapper
   * chain that wraps the same source data, target object and row index. The event holds the same
   * map instance, so a plugin's changes reach collectionBizPkIdFromSearchResult.
   */
  private void fireEventForConfirmUnionPkId(
      ImportBillData importBillData, Map<BasedataItem, List<Object>> searchResult) {
    ModelEventProxy modelEventProxy = getContext().getModelEventProxy();
    if (modelEventProxy != null) {
      // The RowMapper chain is built as row, then entry whose parent is the row, then sub-entry
      // whose parent is the entry. The innermost one goes to the event.
      RowMapper rowMapper =
          new RowMapper(
              importBillData.getSourceObj(),
              metadataContext.getDataEntityByImportRowMapper(importBillData),
              null,
              importBillData.getRowIndex());
      RowMapper entryRowMapper =
          new RowMapper(
              importBillData.getSourceObj(),
              metadataContext.getDataEntityByImportRowMapper(importBillData),
              rowMapper,
              importBillData.getRowIndex());
      RowMapper subEntryRowMapper =
          new RowMapper(
              importBillData.getSourceObj(),
              metadataContext.getDataEntityByImportRowMapper(importBillData),
              entryRowMapper,
              importBillData.getRowIndex());
      QueryImportBasedataEventArgs evt =
          new QueryImportBasedataEventArgs(subEntryRowMapper, searchResult);
      metadataContext
          .getImportMonitor()
          .addPluginMonitor(
              "before queryImportBasedata",
              metadataContext.getImportMonitor().safeToJsonStrng(evt.getSearchResult()));
      // The search result is recorded as JSON before and after the plugin call, so the monitor
      // shows what the plugin changed.
      modelEventProxy.fireQueryImportBasedata(evt);
      metadataContext
          .getImportMonitor()
          .addPluginMonitor(
              "after queryImportBasedata",
              metadataContext.getImportMonitor().safeToJsonStrng(evt.getSearchResult()));
    }
  }

  /**
   * Turns each remaining result into a BizBasedataPk. One pk gives a plain pk and is queued for
   * loading. Several pks give a duplicate error and zero pks give a not-found error, and those two
   * are not loaded.
   */
  private void collectionBizPkIdFromSearchResult(
      Map<ImportBillData, Map<BasedataItem, List<Object>>> searchResultAtRowMapper,
      Map<ImportBillData, Map<BasedataEntityType, List<Object>>> pkIdsFromEntityTypeAtRowMapper,
      Map<BasedataItem, ApiFilter> filtersAtBaseItemCache) {
    // 最终查询结果处理
    for (Map.Entry<ImportBillData, Map<BasedataItem, List<Object>>> entry :
        searchResultAtRowMapper.entrySet()) {
      ImportBillData importBillData = entry.getKey();
      Map<BasedataItem, List<Object>> searchResult = entry.getValue();
      for (Map.Entry<BasedataItem, List<Object>> searchResultEntry : searchResult.entrySet()) {
        BasedataItem basedataItem = searchResultEntry.getKey();
        List<Object> searchPkIds = searchResultEntry.getValue();
        // A plugin may set a value to null, and then the item gets no business pk at all.
        if (searchPkIds == null) {
          continue;
        }
        // A single match here comes from plugin narrowing, since single matches were removed
        // before the event.
        if (searchPkIds.size() == 1) {
          getContext()
              .getBizBasePksByImportBill(importBillData)
              .put(basedataItem, new BizBasedataPk(searchPkIds.get(0)));
          pkIdsFromEntityTypeAtRowMapper
              .computeIfAbsent(importBillData, s -> new HashMap<>())
              .computeIfAbsent(basedataItem.getRefBDType(), s -> new ArrayList<>())
              .add(searchPkIds.get(0));
        } else if (searchPkIds.size() > 1) {
          // The filter is found under the value-less item key stored in searchAndBuildResult.
          getContext()
              .getBizBasePksByImportBill(importBillData)
              .put(
                  basedataItem,
                  new BizBasedataPk(
                      searchPkIds,
                      buildRepeatError(
                          searchResultEntry,
                          filtersAtBaseItemCache.get(
                              BasedataItemUtil.createInstanceWithCopy(basedataItem, null)))));
        } else {
          getContext()
              .getBizBasePksByImportBill(importBillData)
              .put(
                  basedataItem,
                  new BizBasedataPk(
                      searchPkIds,
                      buildExistError(
                          searchResultEntry,
                          filtersAtBaseItemCache.get(
                              BasedataItemUtil.createInstanceWithCopy(basedataItem, null)))));
        }
      }
    }
  }

  /**
   * Merges the found pks into the context search pks by row and type. The set removes ids found
   * both before and after the event.
   */
  private void injectSearchPks(
      Map<ImportBillData, Map<BasedataEntityType, List<Object>>> pkIdsFromEntityTypeAtRowMapper) {
    for (Map.Entry<ImportBillData, Map<BasedataEntityType, List<Object>>> entry :
        pkIdsFromEntityTypeAtRowMapper.entrySet()) {
      ImportBillData rowMapper = entry.getKey();
      Map<BasedataEntityType, List<Object>> pkIdsFromEntityType = entry.getValue();
      for (Map.Entry<BasedataEntityType, List<Object>> entityTypeListEntry :
          pkIdsFromEntityType.entrySet()) {
        BasedataEntityType entityType = entityTypeListEntry.getKey();
        List<Object> pkIds = entityTypeListEntry.getValue();
        getContext()
            .getSearchPksByImportBill(rowMapper)
            .computeIfAbsent(entityType, s -> new HashSet<>())
            .addAll(pkIds);
      }
    }
  }

  /**
   * Merges all rows' search pks by type, so each type is read in one cached batch. Only ids not
   * already in the context objects are loaded.
   */
  private void batchLoadBaseObjsFromDB() {
    if (getContext().getSearchPKsAtImportBill().isEmpty()) {
      return;
    }
    // 合并searchPKsAtRowMapper，减少sql执行次数
    // 这里一个rowMapper请求同一个basedataItem会被表示为多个searchValue，
    // 最终解析为多个searchPk
    Map<ImportBillData, Map<BasedataEntityType, Set<Object>>> searchPKsAtRowMapper =
        getContext().getSearchPKsAtImportBill();
    Map<BasedataEntityType, Set<Object>> tempSearchPks = new HashMap<>();
    for (Map.Entry<ImportBillData, Map<BasedataEntityType, Set<Object>>> entry :
        searchPKsAtRowMapper.entrySet()) {
      Map<BasedataEntityType, Set<Object>> searchPKs = entry.getValue();
      for (Map.Entry<BasedataEntityType, Set<Object>> searchPKsEntry : searchPKs.entrySet()) {
        BasedataEntityType basedataEntityType = searchPKsEntry.getKey();
        Set<Object> pkIds = searchPKsEntry.getValue();
        tempSearchPks.computeIfAbsent(basedataEntityType, s -> new HashSet<>()).addAll(pkIds);
      }
    }
    // Reused for each type, and cleared after each load so ids from one type do not leak into the
    // next.
    Set<Object> ids = new HashSet<>(1000);
    for (Map.Entry<BasedataEntityType, Set<Object>> item : tempSearchPks.entrySet()) {
      BasedataEntityType bdType = item.getKey();
      Set<Object> pks = item.getValue();
      // For a type already in baseObjs, only ids missing from it are kept. A type seen for the
      // first time loads all its ids.
      if (!getContext().getBaseObjs().containsKey(bdType.getName())) {
        ids.addAll(pks);
      } else {
        for (Object id : item.getValue()) {
          if (!getContext().getBaseObjs().get(bdType.getName()).containsKey(id)) {
            ids.add(id);
          }
        }
      }
      // 多组循环需要clear
      if (!ids.isEmpty()) {
        ISimpleProperty primaryKey = bdType.getPrimaryKey();
        String disPlayName =
            bdType.getDisplayName() != null ? bdType.getDisplayName().toString() : bdType.getName();
        // Ids are converted to the primary key's type. A conversion error message is thrown as
        // KDBizException, which stops the whole cache build.
        ConvertResult convertResult =
            ImportConvertUtils.convertIds(
                Arrays.asList(ids.toArray()), primaryKey.getPropertyType(), disPlayName);
        if (StringUtils.isNotBlank(convertResult.getErrMsg())) {
          throw new KDBizException(convertResult.getErrMsg());
        }
        // 使用缓存批量读取对象
        Map<Object, DynamicObject> objs =
            BusinessDataReader.loadFromCache(convertResult.getIds().toArray(), bdType);
        // Objects are stored by type name and then by id. putAll replaces an existing entry that
        // has the same id.
        if (!getContext().getBaseObjs().containsKey(bdType.getName())) {
          getContext().getBaseObjs().put(bdType.getName(), new HashMap<>(objs.size()));
        }
        // id去重
        getContext().getBaseObjs().get(bdType.getName()).putAll(objs);
        // Only reached when ids were collected. When ids stayed empty there is nothing to clear.
        ids.clear();
      }
    }
  }

  /**
   * Copies every row's pk maps into the global basePKs and bizBasePKs. putIfAbsent means that when
   * rows share an item with different results, the row iterated first wins, and hash-map order
   * decides which that is.
   */
  private void collectionBasePk() {
    for (Map.Entry<ImportBillData, Map<BasedataItem, Object>> basePksFromRowMapper :
        getContext().getBasePKsAtImportBill().entrySet()) {
      Map<BasedataItem, Object> basedataItemPkMap = basePksFromRowMapper.getValue();
      for (Map.Entry<BasedataItem, Object> entry : basedataItemPkMap.entrySet()) {
        getContext().getBasePKs().putIfAbsent(entry.getKey(), entry.getValue());
      }
    }

    for (Map.Entry<ImportBillData, Map<BasedataItem, BizBasedataPk>> bizBasePksFromRowMapper :
        getContext().getBizBasePKsAtImportBill().entrySet()) {
      Map<BasedataItem, BizBasedataPk> bizBasedataItemPkMap = bizBasePksFromRowMapper.getValue();
      for (Map.Entry<BasedataItem, BizBasedataPk> entry : bizBasedataItemPkMap.entrySet()) {
        getContext().getBizBasePKs().putIfAbsent(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Builds the duplicate message from the item's filter text and any org phrases, with the field
   * display name filled in twice. More than three pks show the first three plus an ellipsis, so 5
   * ids print as [1, 2, 3]…….
   */
  private String buildRepeatError(Map.Entry<BasedataItem, List<Object>> searchResult, ApiFilter filters) {
    StringBuilder sb = new StringBuilder();
    BasedataItem item = searchResult.getKey();
    sb.append("“");
    sb.append(filters.getFilterDesc().get(item));
    sb.append("”");
    // Org phrases from queryBasePksFromBaseItem are joined straight after the quoted condition.
    for (String msg : filters.getCommonfilterDesc()) {
      sb.append(msg);
    }
    sb.append('，')
        .append(
            ResManager.loadKDString(
                "符合基础资料字段查询条件", "ApiBasedataPropConverter_7", BOS_IMPORT, new Object[0]));
    String displayName = getDisplayName(getContext().getModel().getDataEntityType(), item.getFieldKey());
    return String.format(
        ResManager.loadKDString(
            "%1$s的“%2$s”在系统中查询到重复的“%3$s”，重复的内码为：%4$s。",
            "ApiBasedataPropConverter_18",
            BOS_IMPORT,
            new Object[0]),
        sb,
        displayName,
        displayName,
        searchResult.getValue().size() > 3
            ? searchResult.getValue().subList(0, 3) + "……"
            : searchResult.getValue()); // 超过3个，只展现头3个pk
  }

  /**
   * "id" and "pid" get fixed localized labels. Other keys use the property's display name, and
   * fall back to the key itself when the property or its name is missing or blank.
   */
  private String getDisplayName(EntityType entityType, String propKey) {
    if ("id".equals(propKey)) {
        return ResManager.loadKDString("内码", "ApiBasedataPropConverter_13", "bos-import", new Object[0]);
    }
    if ("pid".equals(propKey)) {
        return ResManager.loadKDString("上级内码", "ApiBasedataPropConverter_14", "bos-import", new Object[0]);
    }
    IDataEntityProperty prop = EntityTypeUtil.getDataEntityProperty(propKey, entityType, false);
    if (prop == null) {
      return propKey;
    }
    LocaleString displayName = prop.getDisplayName();
    return displayName == null || StringUtils.isBlank(displayName.toString())
        ? propKey
        : displayName.toString();
  }

  /**
   * Builds the not-found message from the value's filter text, such as "number=A01", and the field
   * display name.
   */
  private String buildExistError(Map.Entry<BasedataItem, List<Object>> searchResult, ApiFilter filters) {
    BasedataItem item = searchResult.getKey();
    StringBuilder errorMsg = new StringBuilder();
    String bdName = getDisplayName(getContext().getModel().getDataEntityType(), item.getFieldKey());
    String filterDesc = filters.getFilterDesc().get(item);
    String searchName = filters.getSearchName().get(item);
    errorMsg.append(
        String.format(
            ResManager.loadKDString(
                "导入失败，导入时找不到%1$s的%2$s。",
                "BasedataPropCache_4",
                BOS_IMPORT,
                new Object[0]),
            filterDesc,
            bdName));
    return errorMsg.toString();
  }

  /**
   * 构建基础资料查询过滤条件
   *
   * @param basedataItem 基础资料属性
   * @param searchValues 基础资料属性定位字段（搜索列）
   * @return 最终api使用的过滤条件
   */
  private ApiFilter buildBaseDataFilter(BasedataItem basedataItem, List<String> searchValues) {
    // For each value, records a readable condition, "name=value" or "name is empty" for blank,
    // under the item carrying that value. The error builders look these up by the same item.
    ApiFilter apiFilter = new ApiFilter();
    StringBuilder sb = new StringBuilder();
    for (String value : searchValues) {
      BasedataEntityType baseType = basedataItem.getRefBDType();
      BasedataItem item =
          new BasedataItem(
              basedataItem.getFieldKey(),
              basedataItem.getEntityNumber(),
              basedataItem.getRefBDType(),
              basedataItem.getOrgId(),
              basedataItem.getSearchKey(),
              value,
              basedataItem.getBizTag(),
              basedataItem.getVersionControl());
      sb.setLength(0);
      sb.append(getDisplayName(baseType, basedataItem.getSearchKey()));
      if (StringUtils.isNotBlank(value)) {
        sb.append('=').append(value);
      } else {
        sb.append(
            ResManager.loadKDString(
                "为空", "ApiBasedataPropConverter_12", "bos-import", new Object[0]));
      }
      apiFilter.getSearchName().put(item, getDisplayName(baseType, basedataItem.getSearchKey()));
      apiFilter.getFilterDesc().put(item, sb.toString());
    }
    // An empty value list falls into the "in" branch with an empty list.
    if (searchValues.size() == 1) {
      apiFilter
          .getFilters()
          .add(new QFilter(basedataItem.getSearchKey(), "=", searchValues.get(0)));
    } else {
      apiFilter
          .getFilters()
          .add(new QFilter(basedataItem.getSearchKey(), "in", searchValues));
    }
    // With permission checks on, the app id is stored in the model context, and F7
    // control-strategy filters plus any data-rule filter are added to the search.
    if (this.getContext().isCheckBasedataPerm()) {
      // 如果要校验权限， 那获取过滤条件
      String formShowParameterAppId = this.getContext().getFormShowParameterAppId();
      IDataModel model = this.getContext().getModel();
      model.putContextVariable("APPID", formShowParameterAppId);

      // The field key must resolve to an IBasedataField on the model, or this cast fails.
      IBasedataField baseProp =
          (IBasedataField) model.getProperty(basedataItem.getFieldKey());
      //先获取基础资料控制策略
      List<QFilter> fieldFilters = ImportFilterUtil.buildBaseDataF7QFilters(baseProp, model, formShowParameterAppId,
          basedataItem.getEntityNumber(), new ArrayList<QFilter>(), "47150e89000000ac", true);
      //然后获取基础资料数据过滤
      QFilter qfilter = getDataRuleFilter(basedataItem, model, formShowParameterAppId);
      // A null data-rule filter adds no condition.
      if(qfilter != null) {
        fieldFilters.add(qfilter);
      }
      if (fieldFilters != null) {
        apiFilter.getFilters().addAll(fieldFilters);
      }
    }
    return apiFilter;
  }

  /**
   * 获取数据过滤条件
   */
  private QFilter getDataRuleFilter(BasedataItem basedataItem, IDataModel model, String appId) {
    // The filter comes from PermissionService for the current request user, in one of two ways.
    PermissionService permissionService =
        (PermissionService) ServiceFactory.getService(PermissionService.class);
    // With the old data rule enabled, the filter is per entity number. Otherwise it is per field,
    // for the item's org.
    if (permissionService.hasEnableOldDataRule()) {
      return permissionService.getDataPermission(RequestContext.get().getCurrUserId(), appId,
          basedataItem.getEntityNumber());
    } else {
      // A one-element org list. A null org id on the item is passed through inside the list.
      List<Long> orgIdList = new ArrayList<Long>(1);
      orgIdList.add(basedataItem.getOrgId());
      return permissionService.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, model.getDataEntityType(),
          basedataItem.getFieldKey(), "4730fc9f000003ae", orgIdList, new HashMap<>());
    }
  }
}
