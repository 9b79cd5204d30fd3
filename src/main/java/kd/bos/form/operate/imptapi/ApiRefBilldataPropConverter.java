/*
 * Resolves reference-bill field values, given as maps searched by number, name or a named
 * property, into primary keys and loaded objects in two batched phases. While parsing,
 * addSearchItem groups values under an item key that holds no value. endParseValue then runs one
 * query per group, puts single hits in the context's refBillPKs and failures in refBillPKErrors,
 * collects found ids per entity type in searchPKs, and loads those ids not yet cached into the
 * context's baseObjs. Later assignment reads these context maps and reports stored errors against
 * the row.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.IRefBillField;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.utils.ConvertResult;
import kd.bos.utils.ImportConvertUtils;

class ApiRefBilldataPropConverter extends ApiBasedataPropConverter
{
  /**
   * Maps an item whose search value has been stripped to the set of values awaiting lookup for it.
   */
  protected Map<RefBilldataItem, Set<String>> refBillSearchItems = new ConcurrentHashMap();

  public RefBillProp getRefBilldataProp(){
    return (RefBillProp)getProp();
  }

  public BasedataEntityType getRefBDType(RowMapper row)
  {
    // Returns the same complex type as getEntityType; the row mapper is not used.
    return (BasedataEntityType)((RefBillProp)getProp()).getComplexType();
  }

  public String getUserOrgPropName()
  {
    if ((getProp() instanceof IRefBillField)) {
      return ((IRefBillField)getProp()).getOrgProp();
    }
    return null;
  }

  public int getConvertSeq() {
    return ApiPropConvertSeq.RefBilldataProp.getValue();
  }

  protected void addSearchItem(RowMapper rowMapper, Object value)
  {
    // When the inherited addSerchId takes the value, nothing is queued.
    if (addSerchId(rowMapper, value)) {
      return;
    }
    RefBilldataItem item = buildRefBilldataItem(rowMapper, value);
    if (item == null)
      return;
    String searchValue = item.getSearchValue();
    // The value is stripped so that the key describes only the lookup (field, entity, org, search
    // key); the values collect in its set and are queried together.
    item.setSearchValue(null);
    if (!getRefBillSearchItems().containsKey(item)) {
      Set searchValues = new HashSet();
      getRefBillSearchItems().put(item, searchValues);
    }
    ((Set)getRefBillSearchItems().get(item)).add(searchValue);
  }

  protected RefBilldataItem buildRefBilldataItem(RowMapper rowMapper, Object val)
  {
    // Only map input is searched; a map carrying an "id" entry yields no item.
    if (!(val instanceof Map))
      return null;
    BasedataEntityType bdType = getRefBDType(rowMapper);
    if (bdType == null) {
      return null;
    }
    String importprop = null;
    String searchKey = null;
    String searchValue = null;
    String dataType = "number";
    Map map = (Map)val;
    if (map.containsKey("id"))
      return null;
    importprop = (String)map.get("importprop");

    // With no importprop the search uses "number" if the map has it, else "name", mapped against
    // the entity type; a given importprop is used directly as the search field, e.g.
    // {"importprop":"code","code":"X1"} searches code for "X1".
    if (StringUtils.isBlank(importprop)) {
      importprop = map.containsKey("number") ? "number" : "name";

      BasedataEntityType refPropType = getEntityType();
      dataType = convertDefaultImportProp(refPropType, importprop);
    } else {
      dataType = importprop;
    }
    // A non-text entry is used by its string form. An absent entry stays null.
    searchValue = Objects.toString(map.get(importprop), null);
    BasedataEntityType refMasterType = null;
    if (refMasterType == null) {
      searchKey = dataType;
    }
    // searchKey is dataType here; a blank one gives no item.
    if (StringUtils.isBlank(searchKey)) {
      return null;
    }

    // The org becomes part of the item, so the same value under two orgs forms two separate
    // lookups.
    Long useOrgId = getUseOrgId(rowMapper);

    RefBilldataItem item = new RefBilldataItem(getProp().getName(), bdType.getName(), bdType, useOrgId, searchKey, searchValue, null);

    return item;
  }

  /**
   * Keys must be resolved first because the object load reads searchPKs, which queryRefBillPk
   * fills. Pending collections are cleared only when both phases succeed; a KDBizException is
   * logged without a row index.
   */
  public void endParseValue() {
    try {
      loadRefBillPKsFromDB();

      loadRefBillObjsFromDB();

      this.refBillSearchItems.clear();
      this.searchPKs.clear();
    }
    catch (KDBizException bizException) {
      getContext().addErrorInfo(bizException.getMessage());
    }
  }

  private void loadRefBillObjsFromDB()
  {
    if (getSearchPKs().isEmpty()) {
      return;
    }

    // One id buffer is reused for every entity type and cleared after each load.
    Set<Object> ids = new HashSet<>(1000);

    Map<BasedataEntityType, Set<Object>> tempSearchPKs = new HashMap<>(getSearchPKs());

    for (Map.Entry<BasedataEntityType, Set<Object>> item : tempSearchPKs.entrySet()) {
      BasedataEntityType rbdType = item.getKey();

      Set<Object> pks = item.getValue();

      // Ids already cached in the context for this entity name are not loaded again.
      if (!getContext().getBaseObjs().containsKey(rbdType.getName()))
        ids.addAll(pks);
      else {
        for (Object id : item.getValue()) {
          if (!((Map)getContext().getBaseObjs().get(rbdType.getName())).containsKey(id)) {
            ids.add(id);
          }
        }
      }
      if (!ids.isEmpty())
      {
        ISimpleProperty primaryKey = rbdType.getPrimaryKey();
        String disPlayName = getBaseDataPropDisplayName();

        // Ids are converted to the primary key type first; a conversion message is thrown and ends
        // up logged by endParseValue.
        ConvertResult convertResult = ImportConvertUtils.convertIds(Arrays.asList(ids.toArray()),
          primaryKey.getPropertyType(), disPlayName);

        if (StringUtils.isNotBlank(convertResult.getErrMsg())) {
          throw new KDBizException(convertResult.getErrMsg());
        }
        Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(convertResult.getIds().toArray(), rbdType);

        if (!getContext().getBaseObjs().containsKey(rbdType.getName())) {
          getContext().getBaseObjs().put(rbdType.getName(), new HashMap(objs.size()));
        }
        ((Map)getContext().getBaseObjs().get(rbdType.getName())).putAll(objs);
        ids.clear();
      }
    }
  }

  /**
   * Blank values map to a null key without a query; values already in refBillPKs are skipped, so
   * only new values reach the database.
   */
  private void loadRefBillPKsFromDB()
  {
    if (getRefBillSearchItems().isEmpty()) {
      return;
    }
    List<Object> ids = new ArrayList<>(200);
    Map<RefBilldataItem, List<Object>> map = new HashMap<>(200);
    List<String> searchValues2 = new ArrayList<>(200);
    Map<RefBilldataItem, Set<String>> tempSearchItems = new HashMap<>(getRefBillSearchItems());
    for (Map.Entry<RefBilldataItem, Set<String>> item : tempSearchItems.entrySet()) {
      RefBilldataItem refbilldataItem = item.getKey();
      Set<String> searchValues = item.getValue();
      for (String searchValue : searchValues) {
        RefBilldataItem refbilldataItem2 = new RefBilldataItem(refbilldataItem.getFieldKey(), refbilldataItem.getEntityNumber(), refbilldataItem.getRefBDType(), refbilldataItem.getOrgId(), refbilldataItem.getSearchKey(), searchValue, refbilldataItem.getBizTag());

        if (StringUtils.isBlank(searchValue)) {
          getContext().getRefBillPKs().put(refbilldataItem2, null);
        }
        else if (!getContext().getRefBillPKs().containsKey(refbilldataItem2))
        {
          searchValues2.add(searchValue);
        }
      }
      // A group with nothing new runs no query.
      if (searchValues2.isEmpty()) {
        continue;
      }
      // The three buffers are shared by all groups and cleared after each query so groups do not
      // mix.
      queryRefBillPk(refbilldataItem, map, ids, searchValues2);
      searchValues2.clear();
      ids.clear();
      map.clear();
    }
  }

  public Map<RefBilldataItem, Set<String>> getRefBillSearchItems()
  {
    return this.refBillSearchItems;
  }

  protected BasedataEntityType getEntityType()
  {
    return (BasedataEntityType)getRefBilldataProp().getComplexType();
  }

  /**
   * Selects id and the search field under the inherited filter, then groups the returned ids by
   * the item rebuilt with each row's value; a repeated id for the same value is counted once.
   */
  private void queryRefBillPk(RefBilldataItem refbilldataItem, Map<RefBilldataItem, List<Object>> searchResult, List<Object> ids, List<String> searchValues)
  {
    ApiFilter filters = buildBaseDataFilter(refbilldataItem, searchValues);

    Map<RefBilldataItem, Object> refBillPKs = getContext().getRefBillPKs();

    Map<RefBilldataItem, String> refBillPKErrors = getContext().getRefBillPKErrors();

    ORM orm = ORM.create();

    String fields = "id," + refbilldataItem.getSearchKey();
    try (DataSet ds = orm.queryDataSet("ApiRefBilldataPropConverter.loadRefBillPKsFromDB()", refbilldataItem.getEntityNumber(), fields, filters.toArray(), ""))
    {
      // Starts with every requested value; each matched row removes its value, leaving the ones
      // not found.
      Set<String> notExistValues = new HashSet<>(searchValues);

      Iterator<Row> rows = ds.iterator();
      while (rows.hasNext()) {
        Row row = rows.next();
        Object pkValue = row.get("id");
        String searchValue = row.getString(refbilldataItem.getSearchKey());

        RefBilldataItem refbilldataItem2 = new RefBilldataItem(refbilldataItem.getFieldKey(), refbilldataItem.getEntityNumber(), refbilldataItem.getRefBDType(), refbilldataItem.getOrgId(), refbilldataItem.getSearchKey(), searchValue, refbilldataItem.getBizTag());

        if (!searchResult.containsKey(refbilldataItem2)) {
          searchResult.put(refbilldataItem2, new ArrayList(4));
        }
        List<Object> curSearchResult = searchResult.get(refbilldataItem2);
        if (curSearchResult.contains(pkValue)) {
          continue;
        }
        curSearchResult.add(pkValue);
        notExistValues.remove(searchValue);
      }

      // Values not found get an empty id list so the pass below reports them.
      for (String v : notExistValues)
      {
        RefBilldataItem refbilldataItem2 = new RefBilldataItem(refbilldataItem.getFieldKey(), refbilldataItem.getEntityNumber(), refbilldataItem.getRefBDType(), refbilldataItem.getOrgId(), refbilldataItem.getSearchKey(), v, refbilldataItem.getBizTag());
        searchResult.put(refbilldataItem2, new ArrayList());
      }

      // Exactly one id records the key, keeps the id for loading and drops the entry; more than
      // one records a duplicate error; none records a not-found error. Example: "A01" matching ids
      // 5 and 9 gets a duplicate error listing [5, 9].
      Iterator<Map.Entry<RefBilldataItem, List<Object>>> searchResultIterator = searchResult.entrySet().iterator();
      while (searchResultIterator.hasNext()) {
        Map.Entry<RefBilldataItem, List<Object>> entry = searchResultIterator.next();
        List<Object> pkIds = entry.getValue();
        if (pkIds.size() == 1) {
          ids.add(pkIds.get(0));
          refBillPKs.put(entry.getKey(), pkIds.get(0));

          searchResultIterator.remove();
        }
        else if (pkIds.size() > 1)
        {
          refBillPKErrors.put(entry.getKey(), buildRepeatError(entry, filters));
        }
        else {
          refBillPKErrors.put(entry.getKey(), buildExistError(entry, filters));
        }
      }

    }
    // Resolved ids accumulate per entity type for the object-load phase.
    if (!getSearchPKs().containsKey(refbilldataItem.getRefBDType())) {
      getSearchPKs().put(refbilldataItem.getRefBDType(), new HashSet(ids.size()));
    }

    ((Set)getSearchPKs().get(refbilldataItem.getRefBDType())).addAll(ids);
  }

  /**
   * Copies every part of the item except the search value, which is replaced.
   */
  protected BasedataItem rebulidBaseDataItem(BasedataItem basedataItem, String searchValue)
  {
    return new RefBilldataItem(basedataItem
      .getFieldKey(), basedataItem
      .getEntityNumber(), basedataItem
      .getRefBDType(), basedataItem
      .getOrgId(), basedataItem
      .getSearchKey(), searchValue, basedataItem
      .getBizTag());
  }

  protected List<QFilter> getF7QFilter(IDataEntityProperty baseProp, IDataModel model, String formShowParameterAppId, BasedataItem basedataItem)
  {
    return FilterUtil.buildRefBillF7QFilters(
      (IRefBillField)baseProp, model, formShowParameterAppId, basedataItem.getEntityNumber(), 
      new ArrayList(), "47150e89000000ac", true);
  }

  /**
   * Converts the id to the value type of the entity's primary key via the reference-bill property.
   */
  protected Object getPKid(BasedataEntityType refBDType, Object id)
  {
    return getRefBilldataProp().convertPKValueType(refBDType, id);
  }

  /**
   * Joins the item's filter description and each common filter description with full-width commas.
   * At most three ids are shown: with five ids, the first three are followed by "……".
   */
  private String buildRepeatError(Map.Entry<RefBilldataItem, List<Object>> searchResult, ApiFilter filters)
  {
    StringBuilder sb = new StringBuilder();
    RefBilldataItem item = searchResult.getKey();
    sb.append(filters.getFilterDesc().get(item));
    for (String msg : filters.getCommonfilterDesc()) {
      sb.append('，').append(msg);
    }
    sb.append('，').append(ResManager.loadKDString("符合单据字段查询条件", "ApiRefBilldataPropConverter_2", "bos-import", new Object[0]));

    String displayName = getDisplayName(getContext().getModel().getDataEntityType(), item.getFieldKey());

    return String.format(ResManager.loadKDString("“%1$s的“%2$s“在系统中查询到重复的“%3$s“，重复的内码为：%4$s", "ApiBasedataPropConverter_0", "bos-import", new Object[0]), new Object[] { sb, displayName, displayName, (((List)searchResult.getValue()).size() > 3) ? ((List)searchResult.getValue()).subList(0, 3) + "……" : searchResult.getValue() });
  }

  /**
   * Reasons 1 and 2 are fixed; each common filter adds one more reason, numbered from 3.
   */
  private String buildExistError(Map.Entry<RefBilldataItem, List<Object>> searchResult, ApiFilter filters)
  {
    StringBuilder sb;
    RefBilldataItem item = searchResult.getKey();
    sb = new StringBuilder(String.format(ResManager.loadKDString("“%1$s”下“%2$s”", "ApiBasedataPropConverter_8", "bos-import", new Object[0]), new Object[] { getDisplayName(getContext().getModel().getDataEntityType(), item.getFieldKey()), filters.getFilterDesc().get(item) }));

    sb.append(ResManager.loadKDString("导入不成功。可能的原因是：1、", "ApiBasedataPropConverter_9", "bos-import", new Object[0])).append(String.format(ResManager.loadKDString("%1$s不正确；2、不符合单据字段查询条件", "ApiRefBilldataPropConverter_1", "bos-import", new Object[0]), new Object[] { filters.getSearchName().get(item) }));

    int i = 3;
    for (String msg : filters.getCommonfilterDesc()) {
      sb.append('；').append(i++).append('、').append(msg).append(ResManager.loadKDString("不存在或没有使用权限", "ApiBasedataPropConverter_11", "bos-import", new Object[0]));
    }

    return sb.append('。').toString();
  }

  protected BasedataItem bulidItem(RowMapper rowMapper, Object srcVal)
  {
    return buildRefBilldataItem(rowMapper, srcVal);
  }

  /**
   * refBillPKs can hold null for blank values, so containsKey tells a resolved blank from an
   * unknown item.
   */
  protected boolean isContainsItem(BasedataItem refBilldataItem)
  {
    return getContext().getRefBillPKs().containsKey(refBilldataItem);
  }

  protected Object getPKFromItem(BasedataItem refBilldataItem)
  {
    return getContext().getRefBillPKs().get(refBilldataItem);
  }

  /**
   * If the item has no stored error and oldFieldKey is given, the passed item's field key is
   * overwritten with it and the lookup repeated. The id is returned unchanged, with a flag set
   * when an error was logged for the row.
   */
  protected AssignmentIdResult assignmentId(RowMapper rowMapper, Object id, BasedataItem basedataItem, String oldFieldKey)
  {
    boolean isContainsError = false;
    String error = getContext().getRefBillPKErrors().get(basedataItem);
    if ((error == null) && (oldFieldKey != null)) {
      basedataItem.setFieldKey(oldFieldKey);
      error = getContext().getRefBillPKErrors().get(basedataItem);
    }
    if (error != null) {
      getContext().addErrorInfo(rowMapper.getExcelRowIndex(), error);
      isContainsError = true;
    }
    return new AssignmentIdResult(id, isContainsError);
  }
}
