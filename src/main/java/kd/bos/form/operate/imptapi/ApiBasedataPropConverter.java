/*
 * Resolves API import values for a basedata reference field into loaded DynamicObjects, using a
 * batch pass that runs before any value is assigned. beginParseValue is called for each row and
 * queues a lookup. Values sent as an id go into searchPKs, and values sent as a number, name or
 * chosen property go into searchItems, grouped by item. endParseValue then queries primary keys in
 * bulk and writes the results into the shared context maps basePKs and bizBasePKs. It then loads
 * the matching objects into the context's baseObjs cache and empties both pending maps. Only after
 * that can execSetValue call convertWebApiValue for each row, read the cached key and object,
 * assign the field and record any error against the row.
 */
package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.impt.basecache.ImportSourceObject;
import kd.bos.form.operate.webapi.BizBasedataPk;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.utils.ConvertResult;
import kd.bos.utils.ImportConvertUtils;
import kd.bos.utils.ImportFilterUtil;
import kd.bos.utils.ImportNameVersionHandler;

/**
 * @Description: API导入基础资料属性转换
 */
class ApiBasedataPropConverter extends ApiPropConverter{

    /**
     * Starting value for the search property in buildBasedataItem and the key that marks a
     * number-based lookup in incoming maps.
     */
    protected static final String NUMBER = "number";
    private static final String ORG_NUMBER = "number";
    private static final String ORG_NAME = "name";
    /**
     * Resource project passed to ResManager.loadKDString for every localized message in this
     * converter.
     */
    protected static final String BOS_IMPORT = "bos-import";

    /**
     * Pending lookups, filled by addSearchItem and drained in endParseValue. Each key is an item
     * whose search value has been cleared, and its set holds the distinct values wanted for it.
     */
    protected Map<BasedataItem, Set<String>> searchItems = new ConcurrentHashMap<>();
    /**
     * Ids waiting to be loaded as objects, grouped by referenced type. They come from values sent
     * directly as an id and from keys resolved in queryBasePk.
     */
    protected Map<BasedataEntityType, Set<Object>> searchPKs = new ConcurrentHashMap<>();


    public BasedataProp getBasedataProp() {
        return (BasedataProp) getProp();
    }

    /**
     * The row is not used; the type always comes from the field's complex type.
     */
    public BasedataEntityType getRefBDType(RowMapper row) {
        return (BasedataEntityType) ((BasedataProp) getProp()).getComplexType();
    }

    public Map<BasedataItem, Set<String>> getSearchItems() {
        return searchItems;
    }

    public Map<BasedataEntityType, Set<Object>> getSearchPKs() {
        return searchPKs;
    }

    /**
     * 已废弃，始终返回空Map
     * @deprecated
     * @return
     */
    @Deprecated
    public Map<BasedataItem, Map<Object, DynamicObject>> getBaseObjs() {
        return new HashMap<>();
    }

    /**
     * Name of the use-organization property declared by the field, or null when the property is
     * not an IBasedataField.
     */
    public String getUserOrgPropName() {
        if (getProp() instanceof IBasedataField)
            return ((IBasedataField)getProp()).getOrgProp();
        return null;
    }

    /**
     * Picks the organization in this order: the field's own org property, then the entity's main
     * org. It returns 0 when neither exists and uses the context's main org id when the main org
     * is the one chosen. Otherwise it reads the row value, which may be a DynamicObject or a map
     * with "id". For example, {"id":"1001"} gives 1001L through Long.valueOf, and a non-numeric
     * string there throws NumberFormatException.
     */
    public Long getUseOrgId(RowMapper row) {
        String useOrgPropKey = getUserOrgPropName();
        // 如果没有使用组织字段，则为主业务组织
        if (StringUtils.isBlank(useOrgPropKey)) {
           useOrgPropKey = getContext().getModel().getDataEntityType().getMainOrg();
        }
        // 如果也没有主业务组织，说明没有业务组织字段，直接返回
        if (StringUtils.isBlank(useOrgPropKey)) {
            return 0L;
        }
        // 如果是主业务组织，返回主业务组织id
        if (StringUtils.equals(useOrgPropKey, getContext().getModel().getDataEntityType().getMainOrg())) {
            return getContext().getMainOrgId();
        }
        Object orgVal = row.getValueFromSourceObj(useOrgPropKey,true);
        if (orgVal == null)
            return 0L;
        if (orgVal instanceof DynamicObject)
            return (Long)((DynamicObject)orgVal).getPkValue();
        if (orgVal instanceof Map) {
            Map<String, Object> mapVal = (Map<String, Object>)orgVal;
            if (mapVal.containsKey("id")) {
                Object id = mapVal.get("id");
                if (id instanceof Long)
                    return (Long)id;
                if (id != null)
                    return Long.valueOf(id.toString());
            }
        }
        return 0L;
    }

    /**
     * Same resolution order as getUseOrgId, but it yields the organization number and uses ""
     * wherever getUseOrgId would return 0.
     */
    public String getUseOrgNumber(RowMapper row) {
        String useOrgPropKey = getUserOrgPropName();
        // 如果没有使用组织字段，则为主业务组织
        if (StringUtils.isBlank(useOrgPropKey)) {
            useOrgPropKey = getContext().getModel().getDataEntityType().getMainOrg();
        }
        // 如果也没有主业务组织，说明没有业务组织字段，直接返回
        if (StringUtils.isBlank(useOrgPropKey)) {
            return "";
        }
        // 如果是主业务组织，返回主业务组织编码
        if (StringUtils.equals(useOrgPropKey, getContext().getModel().getDataEntityType().getMainOrg())) {
            return getContext().getMainOrgNumber();
        }
        Object orgVal = row.getValueFromSourceObj(useOrgPropKey,true);
        if (orgVal == null)
            return "";
        if (orgVal instanceof DynamicObject)
            return (String)((DynamicObject)orgVal).get("number");
        if (orgVal instanceof Map) {
            Map<String, Object> mapVal = (Map<String, Object>)orgVal;
            if (mapVal.containsKey("number")) {
                Object number = mapVal.get("number");
                return String.valueOf(number);
            }
        }
        return "";
    }

    /**
     * Position of this converter in the ordering defined by ApiPropConvertSeq.
     */
    @Override
    public int getConvertSeq() {
        return ApiPropConvertSeq.BasedataProp.getValue();
    }

    @Override
    public void beginParseValue(RowMapper rowMapper, Object value) {
        this.rowMapper = rowMapper;
        addSearchItem(rowMapper, value);
    }

    @Override
    public void endParseValue() {
        try{
            loadBasePKsFromDB();
            loadBaseObjsFromDB();
            searchItems.clear();
            searchPKs.clear();
        }catch (KDBizException bizException){
            getContext().addErrorInfo(bizException.getMessage());
        }
    }

    /**
     * setValue操作
     * @param rowMapper
     * @param activeRow
     * @param srcVal
     */
    @Override
    protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object srcVal) {
        // Any other result, such as a non-map value or a raw id whose object was not found, is
        // left unassigned.
        try {
            Object targetVal = convertWebApiValue(rowMapper, srcVal);
            //仅在值为空或为动态对象时赋值
            if (targetVal == null || targetVal instanceof DynamicObject) {
                getContext().getModel().setFieldValueForWebApi(getProp(), activeRow, targetVal, getContext().isCheckImportable());
            }
        }catch (KDBizException bizException){
            //错误信息已记录过，不再重复记录
            if(bizException.getErrorCode() != null && StringUtils.equals("NOT_FOUND_VALUE",bizException.getErrorCode().getCode())){
                return;
            }
            getContext().addErrorInfo(rowMapper.getExcelRowIndex(), bizException.getMessage());
        }
    }

    /**
     * Returns null for anything but a map, for an unresolved type, and for maps carrying "id",
     * which addSerchId handles instead. An explicit "importprop" names both the property searched
     * and the map key read. Without it, "number" is used when present and "name" otherwise, and
     * either is mapped to the basedata's real number or name property. For example,
     * {"number":"A01"} searches the number property for "A01". The item also carries the use-org
     * id and the version-control date, so equal values under different orgs stay separate lookups.
     */
    protected BasedataItem buildBasedataItem(RowMapper rowMapper,Object val){
        if(val == null || !(val instanceof Map)){
            return null;
        }

        BasedataEntityType bdType = getRefBDType(rowMapper);
        if(bdType == null){
            return null;
        }

        String searchKey = null;
        String searchValue = null;
        String dataType = NUMBER;
        if (val instanceof Map) {
            Map<String,String> map = (Map<String,String>)val;
            if (map.containsKey("id")) {
                return null;
            }
            String importprop = map.get("importprop");
            if (StringUtils.isBlank(importprop)) {
                importprop = map.containsKey("number")?"number":"name";
                // Goes through getEntityType rather than bdType so that a subclass can override
                // which type supplies the default number and name properties.
                BasedataEntityType refPropType = this.getEntityType();
                dataType = convertDefaultImportProp(refPropType, importprop);
            } else {
                dataType = importprop;
            }
            searchValue = map.get(importprop);
        }

        MasterBasedataProp masterIdProp = null;
        BasedataEntityType refMasterType = null;
        // When the type's master-id kind is 2 and its master property resolves, the search runs
        // through that property, giving a key of the form "<masterProp>.<dataType>".
        if (bdType.getMasteridType() == 2) {
            masterIdProp = (MasterBasedataProp) bdType.findProperty(bdType.getMasteridPropName());
            if (masterIdProp != null) {
                refMasterType = (BasedataEntityType) masterIdProp.getComplexType();
            }
        }

        if (refMasterType == null) {
            searchKey = dataType;
        } else {
            searchKey = masterIdProp.getName() + "." + dataType;
        }

        if (StringUtils.isBlank(searchKey)) {
            return null;
        }

        Long useOrgId = getUseOrgId(rowMapper);
        // The date is stored on the item and later parsed for queryBaseDataByDate, so lookups
        // respect the versioned data valid for this row.
        String controlVersionDate = ImportNameVersionHandler.getVersionControl(rowMapper.getTargetObj().getDataEntityType(), new ImportSourceObject(rowMapper.getSourceObj(),null));
        BasedataItem item = new BasedataItem(getProp().getName(),
                bdType.getName(),
                bdType,
                useOrgId,
                searchKey,
                searchValue,
                null,
                controlVersionDate);

        return item;
    }

    protected BasedataEntityType getEntityType() {
        return (BasedataEntityType) getBasedataProp().getComplexType();
    }

    /**
     * 将默认的name和number标识转换成基础资料的属性名
     * @param refPropType
     * @param importprop
     * @return
     */
    protected String convertDefaultImportProp(BasedataEntityType refPropType, String importprop) {
        if (ORG_NAME.equals(importprop)) {
            importprop = refPropType.getNameProperty();
        } else {
            importprop = refPropType.getNumberProperty();
        }
        return importprop;
    }

    protected void addSearchItem(RowMapper rowMapper,Object value){

        // A value carrying an id needs no search by property, so it only queues the id for
        // loading.
        if(addSerchId(rowMapper,value)){
            return;
        }

        BasedataItem item = buildBasedataItem(rowMapper,value);
        if(item == null){
            return;
        }

        // This check runs while the item still holds its search value, so a value already resolved
        // by an earlier batch is not queried again.
        if (getContext().getBasePKs().containsKey(item)) {
            return;
        }

        //相同则字段的查询值需要集中查询，便于优化，减少过多的小批量查询
        String searchValue = item.getSearchValue();
        // Clearing the value makes every row with the same field, type, org, key and version share
        // one entry. For example, rows sending "A01" and "A02" produce one key with the set {A01,
        // A02}, queried once with an "in" filter.
        item.setSearchValue(null);
        if(!getSearchItems().containsKey(item)){
            Set<String> searchValues = new HashSet<>();
            getSearchItems().put(item, searchValues);
        }
        getSearchItems().get(item).add(searchValue);
    }

    /**
     * 获取id查询条件
     * @param rowMapper
     * @param value
     * @return
     */
    protected boolean addSerchId(RowMapper rowMapper, Object value) {
        // Returns true only for a map with a non-blank "id" and a resolvable type. Repeated ids
        // collapse in the set.
        if (!(value instanceof Map)) {
            return false;
        }

        Object id = null;
        if (value instanceof Map) {
            Map<String,String> map = (Map<String,String>)value;
            id = map.get("id");
            if (StringUtils.isBlank(id)) {
                return false;
            }
        }
        BasedataEntityType bdType = getRefBDType(rowMapper);
        if (bdType == null) {
            return false;
        }

        if(!getSearchPKs().containsKey(bdType)){
            getSearchPKs().put(bdType,new HashSet<>());
        }
        getSearchPKs().get(bdType).add(id);
        return true;
    }

    /**
     * 批量查询
     */
    private void loadBasePKsFromDB() {
        // Works on a snapshot of searchItems. For each group, every value gets its own full item,
        // and values already present in basePKs are skipped. The remaining values go to one
        // queryBasePk call for that group. The ids, map and pendingValues buffers are cleared
        // after each call, so every group starts empty.
        if(getSearchItems().isEmpty()){
            return;
        }
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        List<Object> ids = new ArrayList<>(200);
        Map<BasedataItem,List<Object>> map = new HashMap<>(200);
        List<String> pendingValues = new ArrayList<>(200);
        Map<BasedataItem, Set<String>> tempSearchItems = new HashMap<>(getSearchItems());
        for (Map.Entry<BasedataItem, Set<String>> item : tempSearchItems.entrySet()) {
            BasedataItem basedataItem = item.getKey();
            Set<String> searchValues = item.getValue();
            for (String searchValue : searchValues) {
                BasedataItem keyItem = new BasedataItem(basedataItem.getFieldKey(), basedataItem.getEntityNumber(), basedataItem.getRefBDType(), basedataItem.getOrgId(), basedataItem.getSearchKey(), searchValue, basedataItem.getBizTag(), basedataItem.getVersionControl());
                if(StringUtils.isBlank(searchValue)){
                    // A blank value is recorded as resolved to null. convertWebApiValue then finds
                    // the key with a null id and returns null, which clears the field.
                    getContext().getBasePKs().put(keyItem, null);
                }else{
                    if (!getContext().getBasePKs().containsKey(keyItem)) {
                        pendingValues.add(searchValue);
                    }
                }
            }

            if(pendingValues.isEmpty()) {
                continue;
            }

            queryBasePk(baseDataService, basedataItem, map, ids, pendingValues);
            pendingValues.clear();
            ids.clear();
            map.clear();
        }

    }

    /**
     * Runs one query per group, fetching only id and the search key, filtered by value, permission
     * rules, org and version date. Rows are grouped back by returned value, and values with
     * exactly one id go straight into basePKs. For example, searching A01, A02 and A03 where A01
     * matches id 10, A02 matches ids 20 and 21, and A03 matches nothing gives basePKs[A01]=10. It
     * also gives a repeat error for A02 and a not-found error for A03, both in bizBasePKs.
     */
    private void queryBasePk(IBaseDataService baseDataService, BasedataItem basedataItem, Map<BasedataItem, List<Object>> searchResult, List<Object> ids, List<String> searchValues) {
        ApiFilter filters = buildBaseDataFilter(basedataItem,searchValues);
        QFilter orgFilter = null;
        Set<Object> bdIdsForOrg = null;
        if (orgFilter != null
                && StringUtils.equals(orgFilter.getProperty(), "id")
                && StringUtils.equals(orgFilter.getCP(), "in")
                && orgFilter.getValue() instanceof Set) {
            bdIdsForOrg = (Set) orgFilter.getValue();
            // 组织过滤为id in集合时，改为查询后再按id筛选
            orgFilter = null;
        }
        if (orgFilter != null) {
            filters.getFilters().add(orgFilter);
            filters.getCommonfilterDesc().add(String.format(
                    ResManager.loadKDString("在编码=%s的使用组织中",
                                            "ApiBasedataPropConverter_6",
                                            BOS_IMPORT),
                    getUseOrgNumber(rowMapper)));
        }
        Map<BasedataItem, Object> basePKs = getContext().getBasePKs();
        Map<BasedataItem, BizBasedataPk> bizBasePKs = getContext().getBizBasePKs();
        // 只查询id和查询字段
        String fields = "id," + basedataItem.getSearchKey();
        DynamicObjectCollection objColl = baseDataService.queryBaseDataByDate(basedataItem.getEntityNumber(), basedataItem.getOrgId(),
                filters.toQFilter(), fields, ImportNameVersionHandler.parseVersionControlDate(basedataItem.getVersionControl()));
        // Starts with every requested value and loses each one a row came back for. Whatever
        // remains is reported as not found.
        Set<String> notExistValues = new HashSet<>(searchValues);
        for (DynamicObject dynamicObject: objColl) {

            Object pkValue = dynamicObject.get("id");
            // Keying by the returned value lets each row be matched to the requested value it
            // satisfied.
            String searchValue = dynamicObject.getString(basedataItem.getSearchKey());
            // 不在组织可用范围内的数据按不存在处理
            if (bdIdsForOrg != null && !bdIdsForOrg.contains(pkValue)) {
                continue;
            }
            BasedataItem basedataItem2 = new BasedataItem(basedataItem.getFieldKey(), basedataItem.getEntityNumber(), basedataItem.getRefBDType(), basedataItem.getOrgId(), basedataItem.getSearchKey(), searchValue, basedataItem.getBizTag(), basedataItem.getVersionControl());
            if (!searchResult.containsKey(basedataItem2)) {
                searchResult.put(basedataItem2, new ArrayList<>(4));
            }
            List<Object> curSearchResult = searchResult.get(basedataItem2);
            // The same id returned twice for one value counts once, so it cannot produce a false
            // duplicate.
            if (curSearchResult.contains(pkValue))
                continue;
            curSearchResult.add(pkValue);
            notExistValues.remove(searchValue);
        }

        // Single matches leave searchResult here, so the event and the loop below only see values
        // with no match or several matches.
        Iterator<Map.Entry<BasedataItem, List<Object>>> searchResultIterator = searchResult.entrySet().iterator();
        while (searchResultIterator.hasNext()) {
            Map.Entry<BasedataItem, List<Object>> entry = searchResultIterator.next();
            List<Object> pkIds = entry.getValue();
            if (pkIds.size() == 1) {
                ids.add(pkIds.get(0));
                basePKs.put(entry.getKey(), pkIds.get(0));
                searchResultIterator.remove();
            }
        }

        for (String v : notExistValues) {
            BasedataItem basedataItem2 = new BasedataItem(basedataItem.getFieldKey(), basedataItem.getEntityNumber(), basedataItem.getRefBDType(), basedataItem.getOrgId(), basedataItem.getSearchKey(), v, basedataItem.getBizTag(), basedataItem.getVersionControl());
            // Unmatched values get an empty list rather than no entry, so they reach the event and
            // are reported as not found.
            searchResult.put(basedataItem2, new ArrayList<>());
        }

        ModelEventProxy modelEventProxy = getContext().getModelEventProxy();
        if (modelEventProxy != null) {
            // The event receives the shared searchResult and the last row passed to
            // beginParseValue.
            QueryImportBasedataEventArgs evt = new QueryImportBasedataEventArgs(rowMapper, searchResult);
            modelEventProxy.fireQueryImportBasedata(evt);
        }
        for (Map.Entry<BasedataItem, List<Object>> item : searchResult.entrySet()) {
            List<Object> pkIds = item.getValue();
            // An entry whose list is null gets no bizBasePKs record at all.
            if (pkIds == null) {
                continue;
            }
            // An entry left with exactly one id after the event is accepted, and its id is also
            // queued for object loading.
            if (pkIds.size() == 1) {
                bizBasePKs.put(item.getKey(), new BizBasedataPk(pkIds.get(0)));
                ids.add(pkIds.get(0));
            } else if (pkIds.size() > 1) {
                bizBasePKs.put(item.getKey(), new BizBasedataPk(pkIds, buildRepeatError(item, filters)));
            } else {
                bizBasePKs.put(item.getKey(), new BizBasedataPk(pkIds, buildExistError(item, filters)));
            }
        }

        //将查询到的id加入searchPKs，供后续加载基础资料对象
        if(!getSearchPKs().containsKey(basedataItem.getRefBDType())){
            // Merging into any existing set keeps ids already queued from direct id values.
            getSearchPKs().put(basedataItem.getRefBDType(),new HashSet<>(ids.size()));
        }
        getSearchPKs().get(basedataItem.getRefBDType()).addAll(ids);
    }

    /**
     * 按主键批量加载基础资料对象，并存入上下文缓存
     */
    private void loadBaseObjsFromDB() {
        // For each type, only ids not yet in the context cache under that type's name are loaded.
        // The ids are converted to the primary-key type and loaded in one call, then merged into
        // the cache. The shared ids set is cleared after each type, so no type loads ids from
        // another.
        if(getSearchPKs().isEmpty()) {
            return;
        }
        Set<Object> ids = new HashSet<>(1000);
        Map<BasedataEntityType, Set<Object>> tempSearchPKs = new HashMap<>(getSearchPKs());
        for (Map.Entry<BasedataEntityType, Set<Object>> item : tempSearchPKs.entrySet()) {
            BasedataEntityType bdType = item.getKey();
            Set<Object> pks = item.getValue();
            if (!getContext().getBaseObjs().containsKey(bdType.getName())) {
                ids.addAll(pks);
            } else {
                for (Object id : item.getValue()) {
                    if (!getContext().getBaseObjs().get(bdType.getName()).containsKey(id)) {
                        ids.add(id);
                    }
                }
            }
            if (!ids.isEmpty()) {
                //遍历加载基础资料
                ISimpleProperty primaryKey = bdType.getPrimaryKey();

                String disPlayName = getBaseDataPropDisplayName();

                // A conversion error aborts the whole load by throwing. endParseValue catches it
                // and records the message.
                ConvertResult convertResult = ImportConvertUtils.convertIds(Arrays.asList(ids.toArray()), primaryKey.getPropertyType(), disPlayName);
                if (StringUtils.isNotBlank(convertResult.getErrMsg())) {
                    throw new KDBizException(convertResult.getErrMsg());
                }

                // Ids that do not exist are simply absent from the returned map.
                // loadFromLocalCache deals with them row by row later.
                Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(convertResult.getIds().toArray(), bdType);
                if (!getContext().getBaseObjs().containsKey(bdType.getName())) {
                    getContext().getBaseObjs().put(bdType.getName(), new HashMap<>(objs.size()));
                }
                getContext().getBaseObjs().get(bdType.getName()).putAll(objs);
                ids.clear();
            }


        }
    }

    /**
     *  在getBaseObjs中根据id加载数据
     * @param refBDType
     * @param id
     * @param rowIndex
     * @return
     */
    protected DynamicObject loadFromLocalCache(BasedataEntityType refBDType,Object id,int rowIndex){

        String disPlayName = refBDType.getDisplayName()!=null?refBDType.getDisplayName().toString():refBDType.getName();
        ConvertResult convertResult = ImportConvertUtils.convertId(id, refBDType.getPrimaryKey().getPropertyType(), disPlayName);
        String errMsg = convertResult.getErrMsg();
        if (StringUtils.isNotBlank(errMsg)) {
            getContext().addErrorInfo(rowIndex,errMsg);
            return null;
        }

        //将id转换为主键类型
        Object pkId = getPKid(refBDType,id);

        // The cache is keyed by typed primary keys, so a String "1001" would not match a Long 1001
        // key without the conversion above.
        if (getContext().getBaseObjs().containsKey(refBDType.getName())
                && getContext().getBaseObjs().get(refBDType.getName()).containsKey(pkId)) {
            return getContext().getBaseObjs().get(refBDType.getName()).get(pkId);
        }
        //如果不在里面，则需要从数据库中查询

        //判断是否是已经进行过查询的数据
        if (getContext().existPkIdsWithOutInDB(refBDType,pkId)) {
            return null;
        }

        Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[] { pkId }, refBDType);

        if (!getContext().getBaseObjs().containsKey(refBDType.getName())) {
            getContext().getBaseObjs().put(refBDType.getName(), new HashMap<>());
        }
        getContext().getBaseObjs().get(refBDType.getName()).putAll(objs);

        if (objs.containsKey(pkId)) {
            return objs.get(pkId);
        }

        getContext().recordPkIdsWithOutInDB(refBDType,pkId);
        return null;
    }

    /**
     * 将值id转换为基础资料的主键类型
     * @param refBDType
     * @param id
     * @return
     */
    protected Object getPKid(BasedataEntityType refBDType,Object id){
        // Delegates to BasedataProp.convertPKValueType so that cache lookups use the same key type
        // as the loaded objects.
        return getBasedataProp().convertPKValueType(refBDType, id);
    }

    /**
     * 构造基础资料查询条件及各查询值的描述信息
     */
    protected ApiFilter buildBaseDataFilter(BasedataItem basedataItem,List<String> searchValueList){
        ApiFilter apiFilter = new ApiFilter();

        StringBuilder sb = new StringBuilder();
        for (String value : searchValueList) {
            BasedataEntityType baseType = basedataItem.getRefBDType();
            // The per-value item is built the same way as in queryBasePk, so buildRepeatError and
            // buildExistError look up the same keys.
            BasedataItem item = rebulidBaseDataItem(basedataItem,value);
            sb.setLength(0);
            sb.append(getBaseDataPropDisplayName()).append('.');
            sb.append(getDisplayName(baseType,basedataItem.getSearchKey()));
            if(StringUtils.isNotBlank(value)){
                sb.append('=').append(value);
            }else{
                sb.append(ResManager.loadKDString("为空", "ApiBasedataPropConverter_12", BOS_IMPORT));
            }
            apiFilter.getSearchName().put(item,getDisplayName(baseType,basedataItem.getSearchKey()));
            apiFilter.getFilterDesc().put(item,sb.toString());
        }

        if(searchValueList.size() == 1){
            apiFilter.getFilters().add(new QFilter(basedataItem.getSearchKey(), "=",searchValueList.get(0)));
        } else {
            apiFilter.getFilters().add(new QFilter(basedataItem.getSearchKey(), "in", searchValueList));
        }

        //权限过滤
        if (getContext().isCheckBasedataPerm()) {
            String formShowParameterAppId = getContext().getFormShowParameterAppId();
            IDataModel model = getContext().getModel();
            IDataEntityProperty baseProp = model.getProperty(basedataItem.getFieldKey());
            model.putContextVariable("APPID", formShowParameterAppId);
            List<QFilter> fieldFilters = getF7QFilter(baseProp,model, formShowParameterAppId, basedataItem);
            QFilter qfilter = getDataRuleFilter(basedataItem, model, formShowParameterAppId);
            if (qfilter != null) {
                fieldFilters.add(qfilter);
            }
            if(fieldFilters != null) {
                apiFilter.getFilters().addAll(fieldFilters);
            }
        }

        return apiFilter;
    }

    /**
     * Copy of the item that differs only in its search value.
     */
    protected BasedataItem rebulidBaseDataItem(BasedataItem basedataItem,String searchValue){
        return new BasedataItem(
                basedataItem.getFieldKey(),
                basedataItem.getEntityNumber(),
                basedataItem.getRefBDType(),
                basedataItem.getOrgId(),
                basedataItem.getSearchKey(),
                searchValue,
                basedataItem.getBizTag(),
                basedataItem.getVersionControl());
    }

    protected List<QFilter> getF7QFilter(IDataEntityProperty baseProp, IDataModel model, String formShowParameterAppId, BasedataItem basedataItem) {
        return ImportFilterUtil.buildBaseDataF7QFilters((IBasedataField) baseProp, model, formShowParameterAppId,
                basedataItem.getEntityNumber(), new ArrayList<>(), "47150e89000000ac", true);
    }



    /**
     * Falls back to the property name when the display name is missing or blank.
     */
    protected String getBaseDataPropDisplayName(){
        IDataEntityProperty prop = getProp();
        LocaleString displayName = prop.getDisplayName();
        if(displayName == null){
            return prop.getName();
        }else if(StringUtils.isNotBlank(displayName.toString())){
            return displayName.toString();
        }else{
            return prop.getName();
        }
    }

    /**
     * 获取数据行权过滤条件
     * @param basedataItem
     * @param model
     * @param appId
     * @return
     */
    protected QFilter getDataRuleFilter(BasedataItem basedataItem, IDataModel model, String appId) {
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        if (permissionService.hasEnableOldDataRule()) {
            return permissionService.getDataPermission(RequestContext.get().getCurrUserId(), appId, basedataItem.getEntityNumber());
        } else {
            //获取当前基础资料字段的行权规则
            List<Long> orgIdList = new ArrayList<>(1);
            orgIdList.add(basedataItem.getOrgId());
            return permissionService.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), appId, model.getDataEntityType(), basedataItem.getFieldKey(), "4730fc9f000003ae", orgIdList, new HashMap<>());
        }
    }

    /**
     * 将中间值转换为最终的字段值。
     * 根据批量查询的结果，返回结果供 {@link  #execSetValue} 用于setValue
     */
    protected Object convertWebApiValue(RowMapper rowMapper,Object srcVal){
        // Non-map values are returned unchanged. In execSetValue they are assigned only if null.
        if(srcVal == null || !(srcVal instanceof Map) ){
            //非Map值直接返回
            return srcVal;
        }

        Object id = null;
        DynamicObject obj = null;
        //构建查询项
        BasedataItem basedataItem = bulidItem(rowMapper,srcVal);

        // A null item means the map either carries an id or gave no usable search value.
        if(basedataItem == null) {
            //如果直接传入了ID，也支持
            if (!(srcVal instanceof Map) || !((Map<?, ?>) srcVal).containsKey("id")) {
                //itemClass没有basedataItem，单独处理，这种情况代表没有基础资料类型赋值，也没有传id
                String basedataEntityNum = (String) rowMapper.getValueFromSourceObj(((ItemClassProp) getProp()).getTypePropName(),false);
                if (basedataEntityNum == null) {
                    return null;
                }
                String errMsg = ResManager.loadKDString("“%s”未传入合法值，请传入id、number或name", "ApiBasedataPropConverter_1", BOS_IMPORT);
                getContext().addErrorInfo(rowMapper.getExcelRowIndex(),String.format(errMsg,getProp().getDisplayName().toString()));
                return null;
            } else {
                id = ((Map<?, ?>) srcVal).get("id");
            }
        }else{
            // A key in basePKs means the value was resolved to a single id, or was blank and
            // recorded with null.
            if(isContainsItem(basedataItem)){
                id = getPKFromItem(basedataItem);
            }else{
                // 如果当前基础资料指向了正在导入的基础资料字段
                String oldFieldKey = null;
                // When the field references the entity being imported, the item is rekeyed by
                // entity name before the self-reference check and the basePKs lookup. oldFieldKey
                // keeps the original key for assignmentId's fallback. For example, a row whose own
                // number is "A01" referencing "A01" is rejected.
                if (StringUtils.equalsIgnoreCase(basedataItem.getEntityNumber(), getContext().getModel().getDataEntityType().getName())) {
                    oldFieldKey = basedataItem.getFieldKey();
                    basedataItem.setFieldKey(getContext().getModel().getDataEntityType().getName());
                    Boolean isRefSelf = isRefSelf(rowMapper, basedataItem);
                    if (isRefSelf) {
                        String displayName = getDisplayName(getContext().getModel().getDataEntityType(),oldFieldKey);
                        String errMsg = String.format(ResManager.loadKDString("“%1$s”字段，编码=“%2$s”，导入失败，不允许使用当前正在导入的基础资料编码", "ApiBasedataPropConverter_17", BOS_IMPORT),displayName,basedataItem.getSearchValue());
                        getContext().addErrorInfo(rowMapper.getExcelRowIndex(),String.format(errMsg,getProp().getDisplayName().toString()));
                        // The error code tells execSetValue the message is already recorded.
                        throw new KDBizException(new ErrorCode("NOT_FOUND_VALUE", ""), new Object[0]);
                    }
                    if (getContext().getBasePKs().containsKey(basedataItem)) {
                        id = getContext().getBasePKs().get(basedataItem);
                    }
                }

                if(id == null) {
                    // The bizBasePKs entry holds either the id accepted after the query event or a
                    // duplicate or not-found message.
                    AssignmentIdResult assignmentIdResult = assignmentId(rowMapper, null, basedataItem, oldFieldKey);
                    if (assignmentIdResult.isContainsError()) {
                        throw new KDBizException(new ErrorCode("NOT_FOUND_VALUE", ""), new Object[0]);
                    }
                    id = assignmentIdResult.getId();
                }
            }
        }

        BasedataEntityType bdType = null;
        if(basedataItem == null){
            bdType = getRefBDType(rowMapper);
        }else{
            bdType = basedataItem.getRefBDType();
        }
        //根据id加载基础资料对象
        if (id != null){
            obj = loadFromLocalCache(bdType,id,rowMapper.getExcelRowIndex());
        }

        if(obj != null){
            return obj;
        }

        //有传Id反查不到数据就报错。
        if(id != null && StringUtils.isBlank(ImportConvertUtils.convertId(id, bdType.getPrimaryKey().getPropertyType(), bdType.getName()).getErrMsg())) {
            getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(ResManager.loadKDString("%1$s的内码“%2$s”不存在。", "ApiBasedataPropConverter_15", BOS_IMPORT), getProp().getDisplayName(),id));
        }

        return id;
    }

    protected BasedataItem bulidItem(RowMapper rowMapper, Object srcVal) {
        return buildBasedataItem(rowMapper,srcVal);
    }

    protected boolean isContainsItem(BasedataItem basedataItem) {
        return getContext().getBasePKs().containsKey(basedataItem);
    }

    protected Object getPKFromItem(BasedataItem basedataItem) {
        return getContext().getBasePKs().get(basedataItem);
    }

    /**
     * Looks the item up in bizBasePKs and, if it is absent and an old key is given, restores that
     * key on the passed item and tries again. An entry with an error records it against the row
     * and sets the flag. With no entry at all, the id passed in is returned unchanged.
     */
    protected AssignmentIdResult assignmentId(RowMapper rowMapper, Object id, BasedataItem basedataItem, String oldFieldKey) {
        boolean isContainsError = false;
        BizBasedataPk bizPk = getContext().getBizBasePKs().get(basedataItem);
        if(bizPk == null && oldFieldKey != null) {
            basedataItem.setFieldKey(oldFieldKey);
            bizPk = getContext().getBizBasePKs().get(basedataItem);
        }
        if (bizPk != null) {
            if (bizPk.getError() == null) {
                id = bizPk.getPk();
            } else {
                getContext().addErrorInfo(rowMapper.getExcelRowIndex(), bizPk.getError());
                isContainsError = true;
            }
        }
        return new AssignmentIdResult(id, isContainsError);
    }

    /**
     * Compares, as strings, the row's own value for the search key, found up the parent chain,
     * with the referenced value.
     */
    protected Boolean isRefSelf(RowMapper rowMapper, BasedataItem basedataItem) {
        String searchKey = basedataItem.getSearchKey();
        Object currentVal = getSearchValue(searchKey, rowMapper);
        String searchValue = basedataItem.getSearchValue();
        if(StringUtils.isNotEmpty(searchKey) && currentVal != null && StringUtils.isNotEmpty(searchKey)){
            return currentVal.toString().equals(searchValue);
        }
        return Boolean.FALSE;
    }

    /**
     * Walks up the parent rows until one holds the key or the chain ends. For example, an entry
     * row without the key takes its header's value.
     */
    private Object getSearchValue(String searchKey, RowMapper rowMapper) {
        if (rowMapper == null || rowMapper.getSourceObj() == null) {
            return null;
        }
        Object currentVal = rowMapper.getSourceObj().get(searchKey);
        if (currentVal != null) {
            return currentVal;
        }

        // 当前行没有时从上级行中查找
        return getSearchValue(searchKey, rowMapper.getParent());
    }

    /**
     * 构建查询到重复数据时的错误信息
     * @param searchResult
     * @param filters
     * @return
     */
    private String buildRepeatError(Map.Entry<BasedataItem,List<Object>> searchResult,ApiFilter filters){
        // Builds the message from the value's filter description, the shared filter descriptions
        // and the field name. Only the first three duplicate ids are shown, so [1,2,3,4,5] prints
        // as "[1, 2, 3]……".
        StringBuilder sb = new StringBuilder();
        BasedataItem item = searchResult.getKey();
        sb.append("“");
        sb.append(filters.getFilterDesc().get(item));
        sb.append("”");
        for(String msg:filters.getCommonfilterDesc()){
            sb.append('，').append(msg);
        }
        sb.append('，').append(ResManager.loadKDString("符合基础资料字段查询条件", "ApiBasedataPropConverter_7", BOS_IMPORT));

        String displayName = getDisplayName(getContext().getModel().getDataEntityType(), item.getFieldKey());
        return String.format(
                ResManager.loadKDString("%1$s的“%2$s”在系统中查询到重复的“%3$s”，重复的内码为：%4$s。", "ApiBasedataPropConverter_18", BOS_IMPORT),
                sb,
                displayName,
                displayName,
                searchResult.getValue().size() > 3 ? (searchResult.getValue().subList(0,3) + "……") : (searchResult.getValue()));
    }

    private String getUseOrgPropNameOrDefault(){
        String useOrgPropKey = getUserOrgPropName();
        // 如果没有使用组织字段，则为主业务组织
        if(StringUtils.isBlank(useOrgPropKey)){
            useOrgPropKey = getContext().getModel().getDataEntityType().getMainOrg();
        }
        return useOrgPropKey;
    }



    /**
     * "id" and "pid" get fixed localized labels. Any other key resolves to its property's display
     * name, falling back to the key itself when the property is not found or its name is blank.
     */
    protected String getDisplayName(EntityType entityType, String propKey) {
        if("id".equals(propKey)) {
            return ResManager.loadKDString("内码", "ApiBasedataPropConverter_13", BOS_IMPORT);
        }
        if("pid".equals(propKey)) {
            return ResManager.loadKDString("上级内码", "ApiBasedataPropConverter_14", BOS_IMPORT);
        }
        IDataEntityProperty prop = EntityTypeUtil.getDataEntityProperty(propKey, entityType, false);
        if (prop == null) {
            return propKey;
        }
        LocaleString displayName = prop.getDisplayName();
        return ((displayName == null) || (!StringUtils.isNotBlank(displayName.toString()))) ? propKey : displayName.toString();
    }

    private String buildExistError(Map.Entry<BasedataItem,List<Object>> searchResult,ApiFilter filters) {
       // Combines the value's filter description with the field's display name into the not-found
       // message stored in bizBasePKs.
       BasedataItem item = searchResult.getKey();
       StringBuilder errorMsg = new StringBuilder();
       //获取相应字段displayName
       String bdName = getDisplayName(getContext().getModel().getDataEntityType(), item.getFieldKey());
       String filterDesc = filters.getFilterDesc().get(item);
       String searchName = filters.getSearchName().get(item);

       errorMsg.append(String.format(ResManager.loadKDString("导入失败，导入时找不到%1$s的%2$s。", "BasedataPropCache_4", BOS_IMPORT),
                               filterDesc, bdName));
       return errorMsg.toString();
    }

}
