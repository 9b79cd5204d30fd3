/*
 * Gives each imported row a data entity before later import steps run. Rows that will be new
 * records get a copy of a cached blank entity, and rows that update existing records are loaded
 * from the database by primary key. createData picks the path from the import type. Both paths
 * look up the supplied ids in one query per id class and record a per-row result in resultContext.
 * doProcess then gives a blank entity to every row still without one, and leaves the form model
 * holding a fresh blank entity.
 */
package kd.bos.form.impt.process.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.impt.ApiServiceLocalCache;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.impt.ImportBillResult;
import kd.bos.form.impt.ImportDataUtil;
import kd.bos.form.impt.process.AbstractImportDataProcess;
import kd.bos.form.impt.process.ImportDataProcessPriority;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 创建数据实体处理
 */
public class CreateDataEntityProcess extends AbstractImportDataProcess {

    /**
     * Blank entity shared across calls; getBlankDataEntity hands out clones of it, so rows never
     * share this instance.
     */
    private DynamicObject blankDataEntity;

    @Override
    public ImportDataProcessPriority priority() {
        return ImportDataProcessPriority.CREATE_DATA_ENTITY;
    }

    @Override
    public final void doProcess() {
        // createData runs first so that rows it already loaded or filled are skipped here. The
        // loop then gives a blank entity to rows whose load was rejected or failed, so later steps
        // find an entity for every row.
        this.createData();
        for (ImportBillData rowMapper : metadataContext.getImportBillDatas()) {
            DynamicObject dataEntity = metadataContext.getDataEntityByImportRowMapper(rowMapper);
            if (dataEntity == null) {
                addBlankDataEntity(rowMapper);
            }
        }

        // Resets the model to a fresh blank entity rather than the last record loaded into it,
        // inside the same init bracket initModel uses when property-change events are not wanted.
        formView.getModel().beginInit();
        formView.getModel().createNewData(getBlankDataEntity(formView.getModel()));
        formView.getModel().endInit();

    }

    /**
     * 创建数据实体：后续的所有更新数据都需要加载数据内码才能更新
     * <p>创建数据实体：更新为加载数据</p>
     */
    protected void createData() {
        // Only the exact string "new" takes the insert path; "override", "overridenew" and any
        // other value go through the update checks.
        if ("new".equals(metadataContext.getImportType())) {
            validateForNewType();
        } else {
            validateForUpdateOrNewAndUpdateType();
        }
    }

    /**
     * Ids are taken from rows whose "id" value is non-null, and the ones found in the database
     * form pkExistList. Rows repeating an id collapse to one map entry, but the second loop still
     * visits every row.
     */
    private void validateForUpdateOrNewAndUpdateType() {
        //查询库中已存在的数据内码
        Map<Object, ImportBillData> pksNeedToBeSelectedMap = new HashMap<>(metadataContext.getImportBillDatas().size());
        for (ImportBillData rowMapper : metadataContext.getImportBillDatas()) {
            Object pkId = rowMapper.getSourceObj().get("id");
            if (pkId != null) {
                pksNeedToBeSelectedMap.put(pkId, rowMapper);
            }
        }
        Set<Object> pkExistList = new HashSet<>();
        if (MapUtils.isNotEmpty(pksNeedToBeSelectedMap)) {
            // Grouping by Java class keeps each "in" query to one value type. For example, a Long
            // 100 and a String "200" produce two queries.
            Map<? extends Class<?>, List<Object>> pkIdsGroupByType = pksNeedToBeSelectedMap.keySet()
                            .stream()
                            .collect(Collectors.groupingBy(Object::getClass));
            for (Map.Entry<? extends Class<?>, List<Object>> pkIdListEntry : pkIdsGroupByType.entrySet()) {
                List<Object> pkList = pkIdListEntry.getValue();
                DynamicObject[] pkDynamicObjects = BusinessDataServiceHelper.load(formView.getModel().getDataEntityType()
                                .getName(), "id", new QFilter[]{new QFilter("id", "in", pkList)});
                pkExistList.addAll(Arrays.stream(pkDynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            }
        }
        // Only rows that passed validation are loaded, so a rejected row keeps its error result.
        for (ImportBillData rowMapper : metadataContext.getImportBillDatas()) {
            // A row whose "id" key is present but null is handled apart from a row with no "id"
            // key at all; see validateForLoadData.
            boolean existData = rowMapper.getSourceObj().containsKey("id");
            Object pkId = rowMapper.getSourceObj().get("id");
            if (validateForLoadData(rowMapper, existData, pkId, pkExistList)) {
                this.loadData(rowMapper, pkId);
            }
        }
    }

    /**
     * Each row gets a success result and a blank entity first. Ids that already exist in the
     * database then overwrite that row's result with an error, while the row keeps its blank
     * entity.
     */
    private void validateForNewType() {
        Map<Object, ImportBillData> pksNeedToBeSelectedMap = new HashMap<>(metadataContext.getImportBillDatas().size());
        for (ImportBillData importBillData : metadataContext.getImportBillDatas()) {
            validatePkIdFromSourceData(importBillData, pksNeedToBeSelectedMap);
            addBlankDataEntity(importBillData);
        }
        if (MapUtils.isNotEmpty(pksNeedToBeSelectedMap)) {
            Map<? extends Class<?>, List<Object>> pkIdsGroupByType = pksNeedToBeSelectedMap.keySet().stream()
                                                                            .collect(Collectors.groupingBy(Object::getClass));
            for (Map.Entry<? extends Class<?>, List<Object>> pkIdListEntry : pkIdsGroupByType.entrySet()) {
                List<Object> pkList = pkIdListEntry.getValue();
                DynamicObject[] pkDynamicObjects = BusinessDataServiceHelper.load(formView.getModel()
                                .getDataEntityType().getName(), "id", new QFilter[]{new QFilter("id", "in", pkList)});
                List<Object> pkExistList = Arrays.stream(pkDynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                for (Object pkExist : pkExistList) {
                    // The map holds only the last row per id, so when two rows share an existing
                    // id, only the later row receives this error.
                    dealPkMsgForNewType(pksNeedToBeSelectedMap.get(pkExist), pkExist);
                }
            }
        }
    }

    private void validatePkIdFromSourceData(ImportBillData rowMapper, Map<Object, ImportBillData> pksNeedToBeSelectedMap) {
        Object pkId = rowMapper.getSourceObj().get("id");
        // A row without an id is accepted for insertion and is never looked up.
        if (pkId == null || StringUtils.isBlank(pkId)) {
            resultContext.addResultsForCreateDataEntity(rowMapper.getRowIndex(), ImportBillResult.createSuccess());
        } else {
            // The id is converted with commons-beanutils ConvertUtils only when its class differs
            // from the primary key property type. A converted value whose text is "0" is rejected
            // and kept out of the lookup.
            Class<?> pkIdType = formView.getModel().getDataEntityType().getPrimaryKey().getPropertyType();
            if (pkId.getClass() != pkIdType) {
                pkId = ConvertUtils.convert(pkId, pkIdType);
                if("0".equals(pkId.toString())){
                    Object source_id_ = rowMapper.getSourceObj().get("_source_id_");
                    resultContext.addResultsForCreateDataEntity(rowMapper.getRowIndex(),
                            ImportBillResult.createError(String.format(ResManager.loadKDString("内码：“%s”格式不符合规范，必须为10-19位数字。",
                                    "ApiPkPropConverter_1", "bos-import"), source_id_)));
                    return;
                }
            }
            pksNeedToBeSelectedMap.put(pkId, rowMapper);
            resultContext.addResultsForCreateDataEntity(rowMapper.getRowIndex(), ImportBillResult.createSuccess());
        }
    }

    private void dealPkMsgForNewType(ImportBillData rowMapper, Object pkId) {
        resultContext.addResultsForCreateDataEntity(rowMapper.getRowIndex(),
                ImportBillResult.createError(String.format(ResManager.loadKDString("内码已存在无法新增：%s",
                        "ImportDataSave_6", "bos-import"), pkId)));
    }

    /**
     * Loads pkId into the shared form model and records the result. On success it stores the
     * model's current entity for the row, so rows must be loaded one after another.
     */
    protected void loadData(ImportBillData rowMapper, Object pkId) {
        initModel(() -> {
            ImportBillResult importResult = modelLoadData(formView.getModel(), pkId);
            resultContext.addResultsForCreateDataEntity(rowMapper.getRowIndex(), importResult);
            if (importResult.isSuccess()) {
                metadataContext.addDataEntity(rowMapper.getRowIndex(),
                        formView.getModel().getDataEntity());
            }
            return null;
        });
    }

    /**
     * Each call stores its own clone, so edits to one row's entity do not reach another row.
     */
    private void addBlankDataEntity(ImportBillData rowMapper) {
        DynamicObject dataEntity = getBlankDataEntity(formView.getModel());
        metadataContext.addDataEntity(rowMapper.getRowIndex(), dataEntity);
    }

    /**
     * When metadataContext asks for property-change events, the work runs without the init bracket
     * so those events fire.
     */
    private void initModel(Supplier<Void> supplier) {
        if (!metadataContext.isFirePropChanged()) {
            formView.getModel().beginInit();
            supplier.get();
            formView.getModel().endInit();
        } else {
            supplier.get();
        }
    }

    /**
     * Returns true when the row should be loaded. A present-but-null id fails with the message
     * kept under "_errMsg_", which is removed from the source row. A missing id key fails under
     * "override". An id not found in the database succeeds without loading under "overridenew",
     * fails under "override", and otherwise falls through to true. Example: "overridenew" with id
     * 100 absent from the database gives success and false, so doProcess later assigns a blank
     * entity and the row becomes a new record.
     */
    private boolean validateForLoadData(ImportBillData rowMapper, boolean existData, Object pkId, Set<Object> pkExistList) {
        if (existData && pkId == null) {
            resultContext.addResultsForCreateDataEntity(rowMapper.getRowIndex(), ImportBillResult.createError(
                    (String) rowMapper.getSourceObj().remove("_errMsg_")));
            return false;
        }
        if (!existData && "override".equals(metadataContext.getImportType())) {
            resultContext.addResultsForCreateDataEntity(rowMapper.getRowIndex(), ImportBillResult.createError(String.format(
                    ResManager.loadKDString("数据更新失败，系统找不到“%s”的数据行。", "ImportDataSave_7", "bos-import"),
                    ImportDataUtil.getFilterDesc(formView.getModel(), metadataContext.getOptions(),
                            rowMapper.getSourceObj(), metadataContext.getSourceDatas()))));
            return false;
        }
        if (!validatePkIdExistForLoadData(existData, pkId, pkExistList)) {
            if ("overridenew".equals(metadataContext.getImportType())) {
                resultContext.addResultsForCreateDataEntity(rowMapper.getRowIndex(), ImportBillResult.createSuccess());
                return false;
            } else if ("override".equals(metadataContext.getImportType())) {
                resultContext.addResultsForCreateDataEntity(rowMapper.getRowIndex(), ImportBillResult.createError(
                        String.format(ResManager.loadKDString("找不到满足覆盖条件的数据内码ID：%s", "ImportDataSave_8", "bos-import"),
                                rowMapper.getSourceObj().get("_source_id_"))));
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the id key is present, its value is non-null and the database returned it.
     */
    private boolean validatePkIdExistForLoadData(boolean existData, Object pkId, Set<Object> pkExistList) {
        if (existData && pkId != null) {
            return pkExistList.contains(pkId);
        }
        return false;
    }

    /**
     * validateLoadData runs as the load callback, and the one-element array lets that lambda hand
     * its result back to this method.
     */
    private ImportBillResult modelLoadData(IDataModel model, Object pkId) {
        ImportBillResult[] importResults = new ImportBillResult[1];
        ((IBillModel) model).load(pkId, () -> validateLoadData(model, pkId, importResults));
        return importResults[0];
    }

    /**
     * 加载数据时校验单据状态是否允许修改
     */
    protected OperationResult validateLoadData(IDataModel model, Object pkId, ImportBillResult[] importResults) {
        // The status check is skipped when only multilingual fields are being updated, when the
        // entity has no status field, or when the status field is db-ignored. Status B is always
        // rejected; status C is rejected unless an exception below applies.
        BillEntityType dt = (BillEntityType) model.getDataEntityType();
        String billStatusKey = dt.getBillStatus();
        if (!metadataContext.isForUpdateMultiLangFields()
                && StringUtils.isNotBlank(billStatusKey) && !dt.getProperty(billStatusKey).isDbIgnore()) {
            Object status = model.getValue(billStatusKey);
            if (BillStatus.B.name().equals(status)) {
                importResults[0] = ImportBillResult.createError(String.format(
                        ResManager.loadKDString("%s状态下的单据不允许修改", "ImportDataSave_11", "bos-import"),
                        getStatusCaption(dt, billStatusKey, BillStatus.B)));
                return importResults[0].convertToOperationResult();
            } else if (BillStatus.C.name().equals(status)) {
                boolean allowOverrideAudit;
                // 状态默认值即为C时允许覆盖；否则仅非许可模式2、4下，按控制策略管理且内码等于主数据内码的基础资料允许覆盖
                boolean isDefaultAudit = BillStatus.C.name().equals(((FieldProp) dt.getProperty(billStatusKey)).getDefValue());
                allowOverrideAudit = isDefaultAudit;

                // License modes 2 and 4 set isXk, which turns off the master-id exception.
                int modeType = LicenseServiceHelper.getModeType();
                boolean isXk = false;
                if (modeType == 2 || modeType == 4) {
                    isXk = true;
                }
                if (!isXk && !isDefaultAudit && dt instanceof BasedataEntityType) {
                    String masterIdProp = ((BasedataEntityType) dt).getMasteridPropName();
                    if (StringUtils.isNotBlank(masterIdProp)) {
                        Object masterId = model.getValue(masterIdProp);
                        // Example: a basedata entity has createorg and ctrlstrategy, status C, a
                        // default status other than C, and masterid equal to pkId. In mode 1 it
                        // may be overridden; in mode 2 it is rejected.
                        if (isHashCtrlStrategy(dt) && pkId.equals(masterId)) {
                            allowOverrideAudit = true;
                        }
                    }
                }
                if (!allowOverrideAudit) {
                    importResults[0] = ImportBillResult.createError(String.format(
                            ResManager.loadKDString("%s状态下的单据不允许修改", "ImportDataSave_11", "bos-import"),
                            getStatusCaption(dt, billStatusKey, BillStatus.C)));
                    return importResults[0].convertToOperationResult();
                }
            }
        }
        importResults[0] = ImportBillResult.createSuccess();
        return importResults[0].convertToOperationResult();
    }

    /**
     * Uses the name of the combo item whose value equals the enum name, falling back to the enum's
     * own value when no item matches.
     */
    private Object getStatusCaption(BillEntityType dt, String billStatusKey, BillStatus status) {
        BillStatusProp statusProp = (BillStatusProp) dt.getProperty(billStatusKey);
        for (ValueMapItem item : statusProp.getComboItems()) {
            if (status.name().equals(item.getValue())) {
                return item.getName();
            }
        }
        return status.getValue();
    }

    /**
     * Checks only that both properties exist, not what values they hold.
     */
    private boolean isHashCtrlStrategy(BillEntityType dt) {
        return dt.getProperty("createorg") != null
                && dt.getProperty("ctrlstrategy") != null;
    }

    /**
     * The cache is looked up by entity name, org id and user id only while the field is empty. A
     * cached entity whose metadata version differs from the model's is discarded. A new blank
     * entity is built through model.createNewData, which also replaces the model's current entity,
     * and is then put back into the cache.
     */
    protected DynamicObject getBlankDataEntity(IDataModel model) {
        if (blankDataEntity == null) {
            blankDataEntity = ApiServiceLocalCache.getBlankDataEntity(model.getDataEntityType().getName(),
                    String.valueOf(RequestContext.get().getOrgId()), RequestContext.get().getUserId());
        }
        if (blankDataEntity != null && !StringUtils.equals(blankDataEntity.getDataEntityType().getVersion(), model.getDataEntityType().getVersion())) {
            blankDataEntity = null;
        }
        if (blankDataEntity != null) {
            IDataEntityType dt = blankDataEntity.getDataEntityType();
            for (IDataEntityProperty property : dt.getProperties()) {
                if (property instanceof CreateDateProp) {
                    // Only the first create-date property is refreshed, on the shared instance
                    // before cloning, so each copy carries the time of its own call.
                    property.setValue(blankDataEntity, new Date());
                    break;
                }
            }
        } else {
            model.beginInit();
            model.createNewData();
            model.endInit();
            blankDataEntity = model.getDataEntity();
            ApiServiceLocalCache.putBlankDataEntity(model.getDataEntityType().getName(), String.valueOf(RequestContext.get().getOrgId()),
                    RequestContext.get().getUserId(), blankDataEntity);
        }
        return (DynamicObject) OrmUtils.clone(blankDataEntity, false, true);
    }
}
