/*
 * Collects values from the spreadsheet rows and then loads the main organisations, organisations,
 * base data and stored head data they refer to. `collect` reads the XLSX file once, with one of
 * two row handlers. If the context asks for base-data permission checks, values are grouped per
 * main entity together with the organisation that controls each base data value. Otherwise they
 * are grouped only by the matched property. `loadBaseData` must run after `collect`: it turns the
 * gathered values into `DynamicObject`s and stores them in the shared `MulImportContext` maps.
 * `loadUpdateDataSource` uses the query values that the row handlers gathered in
 * `dataReplaceRuleFieldVals`, then empties that map.
 */
package kd.bos.mulimport.resolve.service;

import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.imptapi.ApiFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulImportCheckedBaseDataKey;
import kd.bos.mulimport.resolve.model.MulImportCheckedMainOrgKey;
import kd.bos.mulimport.resolve.model.MulImportCollectModel;
import kd.bos.mulimport.resolve.model.MulImportCollectTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportTypeEnum;
import kd.bos.mulimport.resolve.utils.MulImportConvertUtils;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.utils.ImportCreateViewUtil;
import kd.bos.utils.ImportFilterUtil;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Collects values from the import file and loads the referenced main organisations, organisations and base data.
 */
public class MulImportCollectService extends AbstractImportResolveService {

    private static final Log log = LogFactory.getLog(MulImportCollectService.class);
    /**
     * Query values of the data replace rule, grouped by unique entity key and then by query key.
     */
    private Map<String, Map<String, Set<Object>>> dataReplaceRuleFieldVals = new HashMap<>();

    /**
     * One initialised form view per main entity number, built on first use by `getView` and reused
     * by both the row handlers and the loaders, so each entity pays the view set-up only once.
     */
    private final Map<String, IFormView> formViewMap = new HashMap<>();

    /**
     * Memo for `getBd2Org`: main entity, then column name, then the name of the organisation
     * property that controls that base data field, or an empty string when the field has none.
     */
    private final Map<String, Map<String, String>> bd2UseNameOrgMap = new HashMap<>();

    /**
     * Main entity, then organisation column name, then contact field value, then the organisation
     * cell text. It is filled from organisation columns, keeping the first value for each contact
     * value. Entry and sub-entry rows read it to find the organisation of the row they link to.
     */
    private final Map<String, Map<String, Map<String, String>>> bd2UseOrgValMap = new HashMap<>();

    /**
     * Everything this service collects or loads is written into the context passed here, which
     * later stages read.
     */
    public MulImportCollectService(MulImportContext mulImportContext) {
        super(mulImportContext);
    }

    /**
     * Collects main organisation, organisation and base data values without permission checks.
     */
    private void handleData4Collect(Map<Integer, String> map, MulImportDataMappingRule rule, Integer excelRow) {
        // The rule lists only the columns that need collecting. A column with no spreadsheet
        // index, or an empty cell, contributes nothing.
        List<MulImportCollectModel> needCollectColIndexList = rule.getNeedCollectColIndexList();
        BidiMap<Integer, MulImportPropColMapping> excel2ColMap = rule.getExcelCol2PropInfoMap();
        EntityType dataEntityType = rule.getEntityType();
        for (MulImportCollectModel collectModel : needCollectColIndexList) {
            Integer excelColIndex = collectModel.getExcelColIndex();
            if(excelColIndex == null){
                continue;
            }
            String excelColValue = map.get(excelColIndex);
            if(StringUtils.isEmpty(excelColValue)){
                continue;
            }
            // The property comes from the rule's entity type. Each case below checks that it is of
            // the kind the collect type expects. Here `continue` skips to the next column rather
            // than leaving the switch.
            MulImportPropColMapping colMapping = excel2ColMap.get(excelColIndex);
            DynamicProperty property = dataEntityType.getProperty(colMapping.getPropNumber());
            switch (collectModel.getMulImportCollectTypeEnum()){
                case MAIN_ORG:
                    if(!(property instanceof MainOrgProp)){
                        continue;
                    }
                    // Main organisation values are grouped by the property used to match them, for
                    // example all cells matched by number go into one set. The set keeps each
                    // value once however many rows repeat it.
                    mulImportContext.getMainOrgList4SearchNoCtrl().computeIfAbsent(colMapping.getMatchProp(), k->new HashSet<>())
                            .add(excelColValue);
                    break;
                case COMMON_ORG:
                    if(!(property instanceof OrgProp)){
                        continue;
                    }
                    mulImportContext.getOrgList4SearchNoCtrl().computeIfAbsent(colMapping.getMatchProp(), k->new HashSet<>())
                            .add(excelColValue);
                    break;
                default:
                    if(!(property instanceof IBasedataField)){
                        continue;
                    }
                    String bdPropName;
                    List<String> searchValList = new ArrayList<>(1);
                    // A multi-value cell is split on commas first and only falls back to
                    // semicolons when no comma split happened. For example, "A,B" and "A;B" both
                    // give [A, B], while "A;B,C" gives ["A;B", "C"].
                    if(property instanceof MulBasedataProp){
                        bdPropName = ((MulBasedataProp)property).getComplexType().getName();
                        String[] split = excelColValue.split(",");
                        if(split.length == 1){
                            split = excelColValue.split(";");
                        }
                        searchValList.addAll(Arrays.asList(split));
                    }else{
                        // Values are keyed by the referenced base data entity's name rather than
                        // by the column. Columns of different fields that point at the same base
                        // data type therefore share one search.
                        bdPropName = ((BasedataProp)property).getComplexType().getName();
                        searchValList.add(excelColValue);
                    }
                    for (String searchVal : searchValList) {
                        mulImportContext.getBaseDataListMap4SearchNoCtrl().computeIfAbsent(bdPropName, s->new HashMap<>())
                                .computeIfAbsent(colMapping.getMatchProp(), k->new HashSet<>())
                                .add(searchVal);
                    }
            }
        }
        // Every row that reaches the end also offers its key value for the update-import lookup.
        collectQueryValue(rule,map,excelRow);
    }

    /**
     * Collects main organisation, organisation and base data values per main entity for permission-checked search.
     */
    private void handleData4CollectWithMainEntityName(Map<Integer, String> map, MulImportDataMappingRule rule, Integer excelRow) {
        // Permission-checked variant: values are kept per main entity, and base data values carry
        // the organisation value they must be searched under.
        List<MulImportCollectModel> needList = rule.getNeedCollectColIndexList();
        Integer contactFieldCol = rule.getContactFieldCol();
        String mainEntityName = rule.getMainEntityNumber();
        IFormView view = getView(mainEntityName);
        // Name of the entity's main organisation property. It is the fallback controlling
        // organisation for base data fields that declare none.
        String mainOrgName = view.getModel().getDataEntityType().getMainOrg();
        BidiMap<Integer, MulImportPropColMapping> excel2ColMap = rule.getExcelCol2PropInfoMap();
        for (MulImportCollectModel collectModel : needList) {
            Integer excelColIndex = collectModel.getExcelColIndex();
            if(excelColIndex == null){
                continue;
            }
            String excelColValue = map.get(excelColIndex);
            if(StringUtils.isEmpty(excelColValue)){
                continue;
            }
            // The contact field value ties rows of one record together. A head row's value is what
            // its entry rows carry in their parent contact column.
            String contactFieldColVal = map.get(contactFieldCol);
            MulImportPropColMapping colMapping = excel2ColMap.get(excelColIndex);
            // Unlike the unchecked path, the property is read from the form view's model.
            IDataEntityProperty property = view.getModel().getProperty(colMapping.getPropNumber());
            if(collectModel.getMulImportCollectTypeEnum() == MulImportCollectTypeEnum.MAIN_ORG){
                if(!(property instanceof MainOrgProp)){
                    continue;
                }
                // Each main organisation is stored as a key carrying column, row, value and match
                // property, not as a bare value. `searchMainOrgIds4Checked` later writes the
                // resolved id onto these keys.
                mulImportContext.getCheckedMainOrgMap4Search().computeIfAbsent(mainEntityName, s->new HashSet<>())
                        .add(new MulImportCheckedMainOrgKey(colMapping.getColName(), excelRow, excelColValue, colMapping.getMatchProp()));
                // remember the main organisation of this row for rows that refer to it through the contact field
                if (CollectionUtils.isNotEmpty(rule.getContactRules())) {
                    // Contact value to main organisation value. `putIfAbsent` keeps the first
                    // row's value when several rows share a contact value.
                    mulImportContext.getRedundancyFieldMap().computeIfAbsent(mainEntityName, s -> new HashMap<>()).putIfAbsent(contactFieldColVal, excelColValue);
                }
            }else if(collectModel.getMulImportCollectTypeEnum() == MulImportCollectTypeEnum.COMMON_ORG){
                if(!(property instanceof OrgProp)){
                    continue;
                }
                // Organisations are grouped per entity, then by property number, then by match
                // property, so each group can become one `in` query.
                mulImportContext.getCheckedOrgMap4Search().computeIfAbsent(mainEntityName, s -> new HashMap<>())
                        .computeIfAbsent(colMapping.getPropNumber(),k -> new HashMap<>())
                        .computeIfAbsent(colMapping.getMatchProp(), k->new HashSet<>())
                        .add(excelColValue);

                // Recorded by column name so that later entry rows can find the organisation of
                // their parent row through the contact value.
                bd2UseOrgValMap.computeIfAbsent(mainEntityName, i-> new HashMap<>())
                        .computeIfAbsent(colMapping.getColName(), i-> new HashMap<>()).putIfAbsent(contactFieldColVal, excelColValue);
            }else if(collectModel.getMulImportCollectTypeEnum() == MulImportCollectTypeEnum.CTRL_BASE_DATA
                    || collectModel.getMulImportCollectTypeEnum() == MulImportCollectTypeEnum.COMMON_BASE_DATA) {
                // Base data columns are handled here; any other collect type falls through with
                // nothing collected for the column.
                if(!(property instanceof IBasedataField)){
                    continue;
                }
                // organisation property that controls this base data field, falling back to the main organisation
                String useOrgProp = getBd2Org(mainEntityName, colMapping);
                if (StringUtils.isEmpty(useOrgProp)) {
                    useOrgProp = mainOrgName;
                }

                // Head rows read the controlling organisation from their own row, preferring its
                // number column over its name column. For example, with `useOrgProp` "org" and a
                // number cell "1001", the value is "1001" and the property becomes "org.number".
                // If neither column has a value, the value stays null and the property is left
                // unsuffixed.
                if (rule.getMulImportResolveTypeEnum() == MulImportResolveTypeEnum.HEAD) {
                    String orgValue = null;
                    // prefer the organisation number column, then the name column
                    Integer useOrgIndex = excel2ColMap.getKey(new MulImportPropColMapping(useOrgProp, "number"));
                    if (useOrgIndex != null && map.get(useOrgIndex) != null) {
                        orgValue = map.get(useOrgIndex);
                        useOrgProp = useOrgProp + ".number";
                    }
                    if (StringUtils.isEmpty(orgValue)) {
                        useOrgIndex = excel2ColMap.getKey(new MulImportPropColMapping(useOrgProp, "name"));
                        if (useOrgIndex != null && map.get(useOrgIndex) != null) {
                            orgValue = map.get(useOrgIndex);
                            useOrgProp = useOrgProp + ".name";
                        }
                    }

                    // Each head-row value is recorded with the organisation found in the same row.
                    addSearchBd(mainEntityName, excelColValue, colMapping, property, useOrgProp, orgValue);
                }
                // Entry rows carry no organisation of their own and borrow it from the head row
                // sharing the parent contact value. A controlling property other than the main
                // organisation uses `bd2UseOrgValMap`; otherwise the head's main organisation is
                // used. For example, a head row with contact "H1" and main organisation "1001"
                // gives an entry row whose parent contact is "H1" the value "1001".
                if (rule.getMulImportResolveTypeEnum() == MulImportResolveTypeEnum.ENTRY) {
                    String contactFieldVal = map.get(rule.getParentContactFieldCol());
                    String orgValue = null;
                    if (!StringUtils.isEmpty(useOrgProp) && !StringUtils.equals(useOrgProp, mainOrgName)
                            && bd2UseOrgValMap.get(mainEntityName) != null
                            && bd2UseOrgValMap.get(mainEntityName).get(useOrgProp) != null) {
                        orgValue = bd2UseOrgValMap.get(mainEntityName).get(useOrgProp).get(contactFieldVal);
                    } else if (mulImportContext.getRedundancyFieldMap().size() > 0 && mulImportContext.getRedundancyFieldMap().get(mainEntityName) != null) {
                        orgValue = mulImportContext.getRedundancyFieldMap().get(mainEntityName).get(contactFieldVal);
                    }

                    addSearchBd(mainEntityName, excelColValue, colMapping, property, useOrgProp, orgValue);
                }

                // Sub-entry rows go through two hops. The middle map turns their parent entry
                // contact value into the head contact value, and the redundancy map turns that
                // into the main organisation. For example, "E1" maps to "H1", which maps to
                // "1001". Without both maps the organisation value stays null.
                if(rule.getMulImportResolveTypeEnum() == MulImportResolveTypeEnum.SUB_ENTRY){
                    String contactFieldVal = map.get(rule.getParentContactFieldCol());
                    String orgValue = null;
                    if(!StringUtils.isEmpty(useOrgProp) && !StringUtils.equals(useOrgProp, mainOrgName) && bd2UseOrgValMap.get(mainEntityName) != null && bd2UseOrgValMap.get(mainEntityName).get(useOrgProp) != null){
                        orgValue = bd2UseOrgValMap.get(mainEntityName).get(useOrgProp).get(contactFieldVal);
                    }else{
                        // resolve through the parent entry to the head row's main organisation
                        if(mulImportContext.getEntryRedundancyMiddleMap().get(mainEntityName + "_" + rule.getParentEntityNumber()) != null
                                && mulImportContext.getRedundancyFieldMap().get(mainEntityName) != null){
                            String pReVal = mulImportContext.getEntryRedundancyMiddleMap().get(mainEntityName + "_" + rule.getParentEntityNumber()).get(contactFieldVal);
                            Map<String, String> redundancyFieldMap = mulImportContext.getRedundancyFieldMap().get(mainEntityName);
                            orgValue = redundancyFieldMap.get(pReVal);
                        }
                    }
                    addSearchBd(mainEntityName, excelColValue, colMapping, property, useOrgProp, orgValue);
                }
            }
        }
        // for entries with contact rules remember the link to the parent row for sub entries
        if(rule.getMulImportResolveTypeEnum() == MulImportResolveTypeEnum.ENTRY
                && CollectionUtils.isNotEmpty(rule.getContactRules())
                && CollectionUtils.isNotEmpty(mulImportContext.getCheckedMainOrgMap4Search().get(mainEntityName))
        ){
            String entryEntityName = rule.getCurrentEntityNumber();
            String valForSub = map.get(contactFieldCol);
            Integer parentContactFieldCol = rule.getParentContactFieldCol();
            String parentVal = map.get(parentContactFieldCol);
            mulImportContext.getEntryRedundancyMiddleMap().computeIfAbsent(mainEntityName+"_"+entryEntityName, s->new HashMap<>()).putIfAbsent(valForSub,parentVal);
        }

        // Each row that reaches the end also offers its key value for the update-import lookup.
        collectQueryValue(rule,map,excelRow);
    }

    /**
     * Splits multi-value cells with the same comma-then-semicolon rule as the unchecked path. Each
     * piece becomes its own search key, combining organisation value, organisation property,
     * field, value and match property.
     */
    private void addSearchBd(String mainEntityName, String excelColValue, MulImportPropColMapping colMapping, IDataEntityProperty property, String useOrgProp, String orgValue) {
        List<String> searchValList = new ArrayList<>(1);
        if(property instanceof MulBasedataProp){
            String[] split = excelColValue.split(",");
            if(split.length == 1){
                split = excelColValue.split(";");
            }
            searchValList.addAll(Arrays.asList(split));
        }else{
            searchValList.add(excelColValue);
        }
        for (String searchVal : searchValList) {
            mulImportContext.getCheckedBaseDataMap4Search().computeIfAbsent(mainEntityName, s -> new HashSet<>())
                    .add(new MulImportCheckedBaseDataKey(orgValue, useOrgProp, colMapping.getPropNumber(), searchVal, colMapping.getMatchProp()));
        }
    }

    /**
     * Looks up the field's controlling organisation property once per entity and column, then
     * serves it from `bd2UseNameOrgMap`. An empty string is stored when the field has none, so the
     * view is not asked again. The cast assumes the column's property is a base data field.
     */
    private String getBd2Org(String mainEntityName, MulImportPropColMapping colMapping) {
        String orgProp = bd2UseNameOrgMap.computeIfAbsent(mainEntityName, i -> new HashMap<>())
                .computeIfAbsent(colMapping.getColName(), i -> {
                    IFormView view = getView(mainEntityName);
                    view.getModel().getProperty(colMapping.getPropNumber());
                    IBasedataField bdProp = (IBasedataField)view.getModel().getProperty(colMapping.getPropNumber());
                    return bdProp.getOrgProp() == null ? "" : bdProp.getOrgProp();
                });
        return orgProp;
    }
    @Override
    public void collect() {
        // The sort is done in place on each rule's list, so the column order stays changed for any
        // later pass over the same rules.
        if(getMulImportContext().isCheckBaseDataPerm()){
            // sort the columns so that main organisations and organisations are collected before base data
            List<MulImportDataMappingRule> ruleList = getMulImportContext().getMulImportDataMappingRuleList();
            for (MulImportDataMappingRule rule : ruleList) {
                List<MulImportCollectModel> needList = rule.getNeedCollectColIndexList();
                needList.sort(Comparator.comparingInt(o -> o.getMulImportCollectTypeEnum().getType()));
            }
            // Either branch reads the file as XLSX and calls the chosen handler once per row,
            // passing the cell map, the rule and the row number.
            readExcelFile(ExcelTypeEnum.XLSX,this::handleData4CollectWithMainEntityName);
        }else{
            readExcelFile(ExcelTypeEnum.XLSX,this::handleData4Collect);
        }
    }

    /**
     * Gathers the values that identify existing records for update imports. Rules that only create
     * new data are skipped. A row for which `covert4Query` yields null adds nothing. Values are
     * grouped by unique entity key and then by the query key taken from the row, so each group
     * becomes one `in` filter in `loadUpdateDataSource`.
     */
    private void collectQueryValue(MulImportDataMappingRule rule, Map<Integer, String> row, Integer excelRow) {
        MulImportTypeEnum importType = rule.getImportType();
        if(importType == MulImportTypeEnum.NEW_IMPORT){
            return;
        }
        MulEntityImportResult importResult = MulImportConvertUtils.getEntityImportResult(mulImportContext, rule.getCurrentUniqueEntityKey());
        Object queryVal = MulImportConvertUtils.covert4Query(row, rule, importResult, excelRow);
        if(queryVal == null){
            return;
        }
        Set<Object> dataReplaceRuleFieldVals = this.dataReplaceRuleFieldVals.computeIfAbsent(rule.getCurrentUniqueEntityKey(), c->new HashMap<>())
                .computeIfAbsent(MulImportConvertUtils.getQueryKey(rule, row), c->new HashSet<>());
        dataReplaceRuleFieldVals.add(queryVal);
    }

    /**
     * Loads the main organisations, organisations and base data collected from the import file.
     */
    @Override
    public void loadBaseData() {
        // The checked path must run in this order. Main organisations are resolved and loaded
        // first because `searchBd4Checked` looks up `checkedMainOrgMapDynMap` to turn a row's
        // organisation value into the organisation id its base data query is scoped to.
        MulImportContext mulImportContext = getMulImportContext();
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        if (mulImportContext.isCheckBaseDataPerm()) {
            Map<String, Map<String, DynamicObject>> checkedMainOrgMapDynMap = mulImportContext.getCheckedMainOrgMapDynMap();
            Map<String, Map<String, Map<String, DynamicObject>>> checkedOrgDynMap = mulImportContext.getCheckedOrgDynMap();
            Map<BasedataItem, DynamicObject> checkedBaseDataDynMap = mulImportContext.getCheckedBaseDataDynMap();

            Map<String, Set<MulImportCheckedMainOrgKey>> checkedMainOrgMap4Search = mulImportContext.getCheckedMainOrgMap4Search();
            Map<String, Map<String, Map<String, Set<String>>>> checkedOrgMap4Search = mulImportContext.getCheckedOrgMap4Search();
            Map<String, Set<MulImportCheckedBaseDataKey>> checkedBaseDataMap4Search = mulImportContext.getCheckedBaseDataMap4Search();
            Set<Long> loadingMainOrgIDs = new HashSet<>();
            searchMainOrgIds4Checked(baseDataService, checkedMainOrgMap4Search, loadingMainOrgIDs);
            batchLoadMainOrgData(loadingMainOrgIDs);
            Set<Long> loadingOrgIDs = new HashSet<>();
            searchOrgIds4Checked(baseDataService, checkedOrgDynMap, checkedOrgMap4Search, loadingOrgIDs);
            batchLoadOrgData(loadingOrgIDs);
            searchBd4Checked(baseDataService, checkedMainOrgMapDynMap, checkedBaseDataDynMap, checkedBaseDataMap4Search);
        } else {
            // Without permission checks the three searches are independent. Each writes into its
            // own context map keyed only by the imported value.
            Map<String, DynamicObject> orgDynMap = mulImportContext.getOrgDynMapNoCtrl();
            Map<String, DynamicObject> mainOrgDynMap = mulImportContext.getMainOrgDynMapNoCtrl();
            Map<BasedataItem, DynamicObject> baseDataDynMap = mulImportContext.getBaseDataDynMapNoCtrl();
            Map<String, Set<String>> mainOrgList4SearchNoCtrl = mulImportContext.getMainOrgList4SearchNoCtrl();
            search4MainOrg(baseDataService, mainOrgDynMap, mainOrgList4SearchNoCtrl);
            Map<String, Set<String>> orgList4SearchNoCtrl = mulImportContext.getOrgList4SearchNoCtrl();
            search4Org(baseDataService, orgDynMap, orgList4SearchNoCtrl);
            Map<String, Map<String, Set<String>>> baseDataListMap4SearchNoCtrl = mulImportContext.getBaseDataListMap4SearchNoCtrl();
            search4Bd(baseDataService, baseDataDynMap, baseDataListMap4SearchNoCtrl);
        }
    }

    /**
     * Loads the existing head data that the update import may replace.
     */
    @Override
    public void loadUpdateDataSource() {
        // Only head rules of update imports are loaded, and only for the query values
        // `collectQueryValue` stored under the rule's unique entity key; a rule with none loads
        // nothing.
        for (MulImportDataMappingRule rule : mulImportContext.getMulImportDataMappingRuleList()) {
            // New-import rules have no stored data to load.
            if(rule.getImportType() == MulImportTypeEnum.NEW_IMPORT){
                continue;
            }
            if(rule.getMulImportResolveTypeEnum() != MulImportResolveTypeEnum.HEAD){
                continue;
            }
            String uniqueEntityKey = rule.getCurrentUniqueEntityKey();
            EntityType entityType = rule.getEntityType();
            String entityName = entityType.getName();
            // Values are taken from collectQueryValue, one set for each query key that the rows use.
            Map<String, List<DynamicObject>> collectedUpdateData = mulImportContext.getCollectedUpdateData().computeIfAbsent(uniqueEntityKey, c -> new HashMap<>());
            for (Map.Entry<String, Set<Object>> queryVals : MapUtils.emptyIfNull(this.dataReplaceRuleFieldVals.get(uniqueEntityKey)).entrySet()) {
                String queryKey = queryVals.getKey();
                // For example, query key "number" with values {"A01", "A02"} becomes the filter
                // number in ("A01", "A02").
                QFilter qFilter = new QFilter(queryKey,"in",queryVals.getValue());
                List<Object> idList = new ArrayList<>();
                // Only primary keys are queried here; the data set is closed by try-with-resources
                // before the full objects are loaded.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("mulimportdata."+entityName, entityName, entityType.getPrimaryKey().getName(), new QFilter[]{qFilter}, "")) {
                    dataSet.forEach(data -> idList.add(data.get(0)));
                }
                // Loads the complete objects for the matched ids with the rule's entity type.
                DynamicObject[] sourceDymObj = BusinessDataReader.load(idList.toArray(), entityType, Boolean.TRUE);
                List<DynamicObject> sourceDymObjs = Arrays.asList(sourceDymObj);
                // Existing objects are grouped by their replace-rule field, and the keys are the
                // query key and the value as a string, so they can be matched against imported
                // cell text found by the same column.
                Map<Object, List<DynamicObject>> collect = sourceDymObjs.stream().collect(Collectors.groupingBy(source -> source.get(queryKey)));
                for (Map.Entry<Object, List<DynamicObject>> entry : collect.entrySet()) {
                    Object fieldVal = entry.getKey();
                    // Stored under "queryKey=value". For example, "number" and a stored value A01
                    // give a key built from "number=" and the text `covertSourceValue` makes of
                    // A01.
                    collectedUpdateData.put(queryKey + "=" + MulImportConvertUtils.covertSourceValue(fieldVal),entry.getValue());
                }
            }
        }
        // Cleared once all rules are done, so a second call finds no query values and loads
        // nothing new.
        this.dataReplaceRuleFieldVals.clear();
    }

    /**
     * Loads base data without permission checks.
     */
    private void search4Bd(IBaseDataService baseDataService, Map<BasedataItem, DynamicObject> baseDataDynMap, Map<String, Map<String, Set<String>>> baseDataListMap4SearchNoCtrl) {
        // Outer key is the base data entity name, inner key the match property. The entity's
        // primary-key database type decides how id text is converted.
        for (Map.Entry<String, Map<String, Set<String>>> baseDataSearchMapEntry : baseDataListMap4SearchNoCtrl.entrySet()) {
            Map<String, Set<String>> gpByImpProp = baseDataSearchMapEntry.getValue();
            String baseDataPropName = baseDataSearchMapEntry.getKey();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataPropName);
            int dbType = dataEntityType.getPrimaryKey().getDbType();
            for (Map.Entry<String, Set<String>> gpByImpPropEn : gpByImpProp.entrySet()) {
                Set<Object> bsIds = new HashSet<>();
                // For match properties other than id, one query per property fetches only that
                // field and the id. Full objects are loaded afterwards by id, and the query is not
                // restricted to an organisation.
                if (!StringUtils.equals(gpByImpPropEn.getKey(), "id")) {
                    // query the ids first, then load the full data from cache
                    String selectFields = gpByImpPropEn.getKey() + ",id";
                    DynamicObjectCollection baseDataDynamicObjects =
                            baseDataService.queryBaseDataByDate(baseDataPropName, null,
                                    new QFilter(gpByImpPropEn.getKey(), "in", gpByImpPropEn.getValue()),
                                    selectFields, new Date());
                    baseDataDynamicObjects.forEach(dynamicObject -> bsIds.add(dynamicObject.get("id")));
                } else {
                    // When matching by id, numeric text is converted with the primary key's
                    // database type and anything non-numeric is dropped, so an id column with
                    // "abc" finds nothing.
                    Set<String> value = gpByImpPropEn.getValue();
                    if(CollectionUtils.isNotEmpty(value)){
                        for (String id : value) {
                            if(StringUtils.isNumeric(id)){
                                bsIds.add(MulImportConvertUtils.safeConvert(dbType, id));
                            }
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(bsIds)) {
                    // Loads full objects by id in one call per match property.
                    Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(bsIds.toArray(), baseDataPropName);
                    for (DynamicObject baseDataDyn : loadFromCache.values()) {
                        // Keyed only by entity name and matched text, with no field or
                        // organisation. `putIfAbsent` keeps the first object when two share the
                        // same text.
                        baseDataDynMap.putIfAbsent(new BasedataItem(
                                        null,
                                        baseDataPropName,
                                        null,
                                        baseDataDyn.getString(gpByImpPropEn.getKey())),
                                baseDataDyn);
                    }
                }
            }
        }
    }

    /**
     * Organisations and main organisations are both searched in the organisation entity; only the
     * target map differs.
     */
    private void search4Org(IBaseDataService baseDataService, Map<String, DynamicObject> orgDynMap, Map<String, Set<String>> orgList4SearchNoCtrl) {
        searchOrg(baseDataService, orgDynMap, orgList4SearchNoCtrl);
    }

    private void search4MainOrg(IBaseDataService baseDataService, Map<String, DynamicObject> mainOrgDynMap, Map<String, Set<String>> mainOrgList4SearchNoCtrl) {
        searchOrg(baseDataService, mainOrgDynMap, mainOrgList4SearchNoCtrl);
    }

    /**
     * Same two-step lookup as `search4Bd`, fixed to the organisation entity. Non-id match
     * properties are queried for ids first; numeric id text is parsed as a long.
     */
    private void searchOrg(IBaseDataService baseDataService, Map<String, DynamicObject> mainOrgDynMap, Map<String, Set<String>> mainOrgList4SearchNoCtrl) {
        for (Map.Entry<String, Set<String>> gpByImpProp : mainOrgList4SearchNoCtrl.entrySet()) {
            Set<Object> ids = new HashSet<>();
            if (!StringUtils.equals(gpByImpProp.getKey(), "id")) {
                // query the ids first, then load the full data from cache
                String selectFields = gpByImpProp.getKey() + ",id";
                DynamicObjectCollection mainOrgDynamicObjects =
                        baseDataService.queryBaseDataByDate("bos_org", null,
                                new QFilter(gpByImpProp.getKey(), "in", gpByImpProp.getValue()),
                                selectFields, new Date());
                mainOrgDynamicObjects.forEach(dynamicObject -> ids.add(dynamicObject.get("id")));
            } else {
                if (!gpByImpProp.getValue().isEmpty()) {
                    for (String id : gpByImpProp.getValue())
                        if(StringUtils.isNumeric(id)){
                            ids.add(Long.parseLong(id));
                        }
                }
            }
            if (CollectionUtils.isNotEmpty(ids)) {
                Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bos_org");
                for (DynamicObject mainOrg4SearchDyn : loadFromCache.values()) {
                    // The result map is keyed by the matched text alone. Values from different
                    // match properties that read the same share one entry, and the first object
                    // put wins.
                    String searchVal = mainOrg4SearchDyn.getString(gpByImpProp.getKey());
                    mainOrgDynMap.putIfAbsent(searchVal, mainOrg4SearchDyn);
                }
            }
        }
    }

    /**
     * Loads base data with permission checks, grouped by main entity, field and controlling organisation.
     */
    private void searchBd4Checked(IBaseDataService baseDataService,
                                  Map<String, Map<String, DynamicObject>> checkedMainOrgMapDynMap,
                                  Map<BasedataItem, DynamicObject> checkedBaseDataDynMap,
                                  Map<String, Set<MulImportCheckedBaseDataKey>> checkedBaseDataMap4Search) {
        // Base data is searched per main entity, using that entity's view and the app id from its
        // form configuration.
        for (Map.Entry<String, Set<MulImportCheckedBaseDataKey>> bdEntry : checkedBaseDataMap4Search.entrySet()) {
            String mainEntityName = bdEntry.getKey();
            IFormView entityView = getView(mainEntityName);
            String appId = entityView.getFormShowParameter().getFormConfig().getAppId();
            Set<MulImportCheckedBaseDataKey> checkedBdKeySet = bdEntry.getValue();
            // Keys are grouped by field, then by controlling organisation value, then by match
            // property. Each innermost group becomes one query.
            Map<String, List<MulImportCheckedBaseDataKey>> bdGroupByProp = checkedBdKeySet.stream().collect(Collectors.groupingBy(MulImportCheckedBaseDataKey::getBaseDataPropName));
            for (Map.Entry<String, List<MulImportCheckedBaseDataKey>> bdGroupByPropEntry : bdGroupByProp.entrySet()) {

                String bdName = bdGroupByPropEntry.getKey();
                IBasedataField property = (IBasedataField)entityView.getModel().getProperty(bdName);
                String bdPropComplexTypeName = property.getComplexType().getName();
                BasedataEntityType bdType = (BasedataEntityType) property.getComplexType();
                // A null organisation value is grouped under "0". For example, keys with
                // organisation "1001" and keys with none form the groups "1001" and "0".
                Map<String, List<MulImportCheckedBaseDataKey>> bdGroupByOrg = bdGroupByPropEntry.getValue().stream().collect(Collectors.groupingBy(i -> Optional.ofNullable(i.getCtrlOrgVal()).orElse("0")));
                for (Map.Entry<String, List<MulImportCheckedBaseDataKey>> bdNode : bdGroupByOrg.entrySet()) {
                    Long mainOrgId = null;
                    // The organisation value is turned into an id through the main organisations
                    // loaded for this entity by `batchLoadMainOrgData`. The "0" group, and values
                    // that were not loaded, leave the id null here.
                    if (!StringUtils.equals(bdNode.getKey(), "0")
                            && MapUtils.isNotEmpty(checkedMainOrgMapDynMap.get(mainEntityName))
                            && checkedMainOrgMapDynMap.get(mainEntityName).get(bdNode.getKey()) != null) {
                        Object pkValue = checkedMainOrgMapDynMap.get(mainEntityName).get(bdNode.getKey()).getPkValue();
                        if (pkValue != null) {
                            mainOrgId = Long.valueOf(pkValue.toString());
                        }
                    }

                    Map<String, List<MulImportCheckedBaseDataKey>> gpByImpProp = bdNode.getValue().stream().collect(Collectors.groupingBy(MulImportCheckedBaseDataKey::getImpProp));
                    Set<Object> ids = new HashSet<>();
                    for (Map.Entry<String, List<MulImportCheckedBaseDataKey>> gpByImpPropEn : gpByImpProp.entrySet()) {
                        ApiFilter apiFilter = new ApiFilter();
                        List<String> toSearchList = gpByImpPropEn.getValue().stream().map(MulImportCheckedBaseDataKey::getSearchVal).filter(Objects::nonNull).collect(Collectors.toList());
                        // Starts from the base data selection filters the platform builds for this
                        // field and entity model, then narrows them to the imported values.
                        List<QFilter> filters = ImportFilterUtil
                                .buildBaseDataF7QFilters(property, entityView.getModel(), appId , bdPropComplexTypeName, new ArrayList<>(), "47150e89000000ac", true);
                        filters.add(new QFilter(gpByImpPropEn.getKey(), "in", toSearchList));
                        apiFilter.getFilters().addAll(filters);
                        // With no organisation id from the row, the main organisation on the
                        // view's blank data is used, when it holds an object. Once set, the id is
                        // kept for the remaining match-property groups of this node.
                        if(mainOrgId == null){
                            String mainOrg = entityView.getModel().getDataEntityType().getMainOrg();
                            if(StringUtils.isNotEmpty(mainOrg) && entityView.getModel().getValue(mainOrg) instanceof DynamicObject){
                                mainOrgId = (Long) ((DynamicObject)entityView.getModel().getValue(mainOrg)).getPkValue();
                            }
                        }

                        if (!StringUtils.equals(gpByImpPropEn.getKey(), "id")) {
                            // query the ids first, then load the full data from cache
                            String selectFields = gpByImpPropEn.getKey() + ",id";
                            // The query is scoped to `mainOrgId`, so the same number can resolve
                            // to different objects under different organisations.
                            DynamicObjectCollection bdColl = baseDataService.queryBaseDataByDate(bdPropComplexTypeName, mainOrgId,
                                    apiFilter.toQFilter(), selectFields, new Date());
                            log.info(String.format(ResManager.loadKDString("[\u591a\u5b9e\u4f53\u5bfc\u5165\uff1a\u53d7\u63a7\u57fa\u7840\u8d44\u6599\u67e5\u8be2\u6761\u4ef6\uff0c\u5f53\u524d\u5bfc\u5165]%1$s\u7ec4\u7ec7ID\u4e3a%2$s\u8fc7\u6ee4\u6761\u4ef6\uff1a%3$s",
                                    "BOS_IMPORT_17", "bos-import", new Object[0]), bdPropComplexTypeName, mainOrgId, apiFilter.toQFilter().toString()));
                            bdColl.forEach(dynamicObject -> ids.add(dynamicObject.get("id")));
                        } else {
                            // For id matching, numeric text is converted with the base data
                            // primary key's database type and the rest is dropped.
                            int dbType = bdType.getPrimaryKey().getDbType();
                            List<String> idList = gpByImpPropEn.getValue().stream().map(MulImportCheckedBaseDataKey::getSearchVal).collect(Collectors.toList());
                            if (CollectionUtils.isNotEmpty(idList)) {
                                for (String id : idList) {
                                    if (StringUtils.isNumeric(id)) {
                                        ids.add(MulImportConvertUtils.safeConvert(dbType, id));
                                    }
                                }
                            }
                        }
                        if (CollectionUtils.isEmpty(ids)) {
                            continue;
                        }
                        // Nothing is loaded for a group that produced no ids.
                        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(ids.toArray(), bdPropComplexTypeName);
                        for (DynamicObject bdDyn : loadFromCache.values()) {
                            String importVal = bdDyn.getString(gpByImpPropEn.getKey());
                            // The key includes field, entity, base data type, organisation id,
                            // match property and value. Lookups must give all six to find an
                            // object.
                            checkedBaseDataDynMap.putIfAbsent(
                                    new BasedataItem(bdName,
                                            mainEntityName,
                                            bdType,
                                            mainOrgId,
                                            gpByImpPropEn.getKey(),
                                            importVal),
                                    bdDyn);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the collected organisation values into checkedOrgDynMap and records their ids in loadingOrgIDs.
     */
    private void searchOrgIds4Checked(IBaseDataService baseDataService,
                                      Map<String, Map<String, Map<String, DynamicObject>>> checkedOrgDynMap,
                                      Map<String, Map<String, Map<String, Set<String>>>> checkedOrgMap4Search,
                                      Set<Long> loadingOrgIDs) {
        // Organisation values are resolved per main entity, organisation property and match
        // property, one query each.
        for (Map.Entry<String, Map<String, Map<String, Set<String>>>> orgEntry : checkedOrgMap4Search.entrySet()) {
            String mainEntityName = orgEntry.getKey();
            Map<String, Map<String, Set<String>>> orgByNameMap = orgEntry.getValue();
            for (Map.Entry<String, Map<String, Set<String>>> entry : orgByNameMap.entrySet()) {
                String orgPropName = entry.getKey();
                for(Map.Entry<String, Set<String>> groupByImProp : entry.getValue().entrySet()){
                    Set<String> searchValues = groupByImProp.getValue();
                    ApiFilter apiFilter = new ApiFilter();
                    List<QFilter> filters = new ArrayList<>();
                    filters.add(new QFilter(groupByImProp.getKey(), "in", searchValues));
                    apiFilter.getFilters().addAll(filters);
                    if (!StringUtils.equals(groupByImProp.getKey(), "id")) {
                        String selectFields = groupByImProp.getKey() + ",id";
                        DynamicObjectCollection orgDynColl =
                                baseDataService.queryBaseDataByDate("bos_org", null, apiFilter.toQFilter(), selectFields, new Date());
                        log.info("[MulImport:org search filters]\uff1a"+apiFilter.toQFilter().toString());
                        for (DynamicObject orgDyn : orgDynColl) {
                            // The partial query result, holding only the match field and id, is
                            // stored keyed by the matched text. `batchLoadOrgData` later swaps it
                            // for the fully loaded object, and `putIfAbsent` keeps the first when
                            // texts repeat.
                            String importPropVal = orgDyn.getString(groupByImProp.getKey());
                            loadingOrgIDs.add(orgDyn.getLong("id"));
                            checkedOrgDynMap.computeIfAbsent(mainEntityName, s->new HashMap<>())
                                    .computeIfAbsent(orgPropName, s->new HashMap<>())
                                    .putIfAbsent(importPropVal, orgDyn);
                        }
                    } else {
                        // Id values only join `loadingOrgIDs` when numeric; no entry is put into
                        // `checkedOrgDynMap` for them here.
                        Set<String> ids = groupByImProp.getValue();
                        if(CollectionUtils.isNotEmpty(ids)){
                            for (String id : ids) {
                                if(StringUtils.isNumeric(id)){
                                    loadingOrgIDs.add(Long.valueOf(id));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the organisations in checkedOrgDynMap with the fully loaded data.
     * @param loadingOrgIDs organisation ids to load
     */
    private void batchLoadOrgData(Set<Long> loadingOrgIDs){
        // An empty id set needs no load and leaves the map unchanged.
        if(CollectionUtils.isEmpty(loadingOrgIDs)){
            return;
        }
        Map<Object, DynamicObject> orgCollection = BusinessDataServiceHelper.loadFromCache(loadingOrgIDs.toArray(), "bos_org");
        MulImportContext mulImportContext = getMulImportContext();
        Map<String, Map<String, Map<String, DynamicObject>>> checkedOrgMapDynMap = mulImportContext.getCheckedOrgDynMap();
        // Every stored organisation is matched by its id to the loaded object. Entries whose id
        // was not loaded keep the partial object from the query.
        for (Map<String, Map<String, DynamicObject>> orgInfo : checkedOrgMapDynMap.values()) {
            for (Map<String, DynamicObject> orgValue : orgInfo.values()) {
                for (Map.Entry<String, DynamicObject> entry : orgValue.entrySet()) {
                    DynamicObject value = entry.getValue();
                    if (value == null) {
                        continue;
                    }
                    DynamicObject orgEntityData = orgCollection.get(value.get("id"));
                    if (orgEntityData != null) {
                        // `setValue` replaces the value while iterating, which a `HashMap` entry
                        // permits.
                        entry.setValue(orgEntityData);
                    }
                }
            }
        }
    }

    /**
     * Resolves the collected main organisation values into ids and records them in loadingMainOrgIDs.
     */
    private void searchMainOrgIds4Checked(IBaseDataService baseDataService,
                                          Map<String, Set<MulImportCheckedMainOrgKey>> checkedMainOrgMap4Search,
                                          Set<Long> loadingMainOrgIDs) {
        // Resolves main organisation values per main entity, grouped by the property they are
        // matched on.
        for (Map.Entry<String, Set<MulImportCheckedMainOrgKey>> checkedMainOrgMapEntry : checkedMainOrgMap4Search.entrySet()) {
            String mainEntityName = checkedMainOrgMapEntry.getKey();
            IFormView entityView = getView(mainEntityName);
            entityView.getModel();
            ApiFilter apiFilter = new ApiFilter();
            // For example, two keys matched by "number" with values "1001" and "1002" form one
            // group and one query: number in ("1001", "1002").
            Map<String, List<MulImportCheckedMainOrgKey>> groupByImportProp = checkedMainOrgMapEntry.getValue().stream().collect(Collectors.groupingBy(MulImportCheckedMainOrgKey::getImportProp));
            for(Map.Entry<String, List<MulImportCheckedMainOrgKey>> groupByImportPropEntry : groupByImportProp.entrySet()){
                List<String> mainOrgList = groupByImportPropEntry.getValue().stream().map(MulImportCheckedMainOrgKey::getMainOrgValue).collect(Collectors.toList());
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter(groupByImportPropEntry.getKey(), "in", mainOrgList));
                apiFilter.getFilters().addAll(filters);
                QFilter qFilter = apiFilter.toQFilter();
                String importPropField = groupByImportPropEntry.getKey();
                // imported value -> main organisation id
                Map<String,Long> mainOrgIdMap = new HashMap<>();
                if (!StringUtils.equals(importPropField, "id")) {
                    String selectFields = importPropField + ",id";
                    DynamicObjectCollection mainOrgDynamicObjects =
                            baseDataService.queryBaseDataByDate("bos_org", null, qFilter, selectFields, new Date());
                    log.info("[MulImport:mainOrg search filters] \uff1a"+apiFilter.toQFilter().toString());
                    for (DynamicObject mainOrgDynamicObject : mainOrgDynamicObjects) {
                        String importPropFieldVal = mainOrgDynamicObject.getString(importPropField);
                        Long id = mainOrgDynamicObject.getLong("id");
                        loadingMainOrgIDs.add(id);
                        mainOrgIdMap.put(importPropFieldVal,id);
                    }
                } else {
                    for (String idVal : mainOrgList) {
                        if(StringUtils.isNumeric(idVal)){
                            loadingMainOrgIDs.add(Long.valueOf(idVal));
                        }
                    }
                }
                // Every key of the entity is checked against this group's results, not only the
                // keys of the group. A key whose value was not found keeps whatever id it had.
                for (MulImportCheckedMainOrgKey mainOrgKey : checkedMainOrgMapEntry.getValue()) {
                    Long mainOrgId = mainOrgIdMap.get(mainOrgKey.getMainOrgValue());
                    if(mainOrgId != null){
                        mainOrgKey.setMainOrgId(mainOrgId);
                    }
                }
            }
        }
    }

    /**
     * Loads the main organisations and maps them by imported value per entity into checkedMainOrgMapDynMap.
     * @param loadingMainOrgIDs main organisation ids to load
     */
    private void batchLoadMainOrgData(Set<Long> loadingMainOrgIDs) {
        // An empty id set needs no load and leaves the map unchanged.
        if(CollectionUtils.isEmpty(loadingMainOrgIDs)){
            return;
        }
        Map<Object, DynamicObject> orgCollection = BusinessDataServiceHelper.loadFromCache(loadingMainOrgIDs.toArray(), "bos_org");
        MulImportContext mulImportContext = getMulImportContext();
        Map<String, Map<String, DynamicObject>> checkedMainOrgMapDynMap = mulImportContext.getCheckedMainOrgMapDynMap();
        Map<String, Set<MulImportCheckedMainOrgKey>> checkedMainOrgMap4Search = mulImportContext.getCheckedMainOrgMap4Search();
        for(Map.Entry<String, Set<MulImportCheckedMainOrgKey>> entry: checkedMainOrgMap4Search.entrySet()){
            String entityNumber = entry.getKey();
            Set<MulImportCheckedMainOrgKey> mainOrgKeys = entry.getValue();
            if (CollectionUtils.isEmpty(mainOrgKeys)) {
                continue;
            }
            // Keys without a resolved id, or whose id was not loaded, are skipped. Their value
            // gets no entry, and base data under that value falls back to the view's main
            // organisation in `searchBd4Checked`.
            for (MulImportCheckedMainOrgKey mainOrgKey : mainOrgKeys) {
                Object mainOrgId = mainOrgKey.getMainOrgId();
                if(mainOrgId == null){
                    continue;
                }
                DynamicObject dynamicObject = orgCollection.get(mainOrgId);
                if (dynamicObject == null) {
                    continue;
                }
                // Keyed per entity by the imported text. `put` means a later key with the same
                // text replaces an earlier one.
                checkedMainOrgMapDynMap.computeIfAbsent(entityNumber, o1 -> new HashMap<>()).put(mainOrgKey.getMainOrgValue(), dynamicObject);
            }
        }
    }

    /**
     * Builds the view for a form on first request. It is created for web API use, initialised,
     * switched into model initialisation, given two context flags and filled with blank data,
     * which gives `searchBd4Checked` a main organisation value to fall back on. The view is then
     * cached in `formViewMap`.
     */
    private IFormView getView(String billFormId) {
        if(formViewMap.get(billFormId) ==null){
            FormShowParameter parameter = ImportCreateViewUtil.createShowParameter(billFormId);
            IFormView formView = parameter.createViewForWebApi();
            formView.initialize(parameter);
            formView.getModel().beginInit();
            formView.getModel().putContextVariable("MODEL_INIT_BY_WEBAPI", true);
            formView.getModel().putContextVariable("fireAfterCreateNewData", false);
            formView.getModel().createNewData(
                    ImportCreateViewUtil.getBlankDataEntity(formView.getModel(), null, true));
            formViewMap.put(billFormId, formView);
        }
        return formViewMap.get(billFormId);
    }

}
