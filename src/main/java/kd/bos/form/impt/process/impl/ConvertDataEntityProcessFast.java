/*
 * Extends the conversion step with a shared basedata cache that is built before any row is
 * converted. It walks every row's source map, first the head fields and then the entry and
 * sub-entry rows, and collects each value whose property class is one of the supported basedata
 * kinds. ImportApiControl then builds a cache from the collected values. The control is created
 * once in init from per-entity local caches and metadata settings, and is reset for each batch.
 * Its converter context is passed to every converter and is pointed at the current row before that
 * row is converted.
 */
package kd.bos.form.impt.process.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.form.IFormView;
import kd.bos.form.impt.ApiServiceLocalCache;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.impt.basecache.ImportApiControl;
import kd.bos.form.impt.basecache.ImportCacheBasedata;
import kd.bos.form.impt.basecache.ImportSourceObject;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.impt.context.ResultContext;
import kd.bos.form.operate.imptapi.OperateDataConverter;

public class ConvertDataEntityProcessFast extends ConvertDataEntityProcess {

    /**
     * Created once per process in init and reused across batches. initForSingleBatch resets its
     * per-batch state.
     */
    private ImportApiControl importApiControl;
    /**
     * Collected values for the current batch. The field is null until initForSingleBatch creates a
     * new list, and createImportBasedatas appends to it.
     */
    private List<ImportCacheBasedata> importBasedatas;

    @Override
    public void init(IFormView formView, MetadataContext metadataContext, ResultContext resultContext) {
        super.init(formView, metadataContext, resultContext);
        initImportApiControl();
    }

    @Override
    protected void initForSingleBatch(IFormView formView, MetadataContext metadataContext, ResultContext resultContext) {
        super.initForSingleBatch(formView, metadataContext, resultContext);
        // Both the control's state and the collected list are reset, so values from an earlier
        // batch are not cached again.
        importApiControl.initForSingleBatch(metadataContext);
        importBasedatas = new ArrayList<>();
    }

    @Override
    protected void convertData() {

        // Every row's basedata values are collected and cached before the first row is converted,
        // so the converter can look up values for all rows of the batch at once.
        cacheBasedatas();

        super.convertData();
    }

    @Override
    protected OperateDataConverter getOperateDataConverter() {
        // Unlike the base class, the converter receives the control's context, which holds the
        // cache and the current row.
        return funcGetDataConverter.apply(formView.getModel(), importApiControl.getApiPropConverterContext());
    }

    @Override
    protected boolean convertMapToDataEntityWithException(ImportBillData rowMapper) {
        // The shared context is pointed at this row before conversion, because all rows share one
        // converter context.
        importApiControl.getApiPropConverterContext().setCurrentImportBillData(rowMapper);
        return super.convertMapToDataEntityWithException(rowMapper);
    }

    private void cacheBasedatas() {
        //缓存基础资料 基础属性
        createImportBasedatas();
        // The cache is built inside an init bracket on the model, the same pattern the base class
        // uses around model changes.
        formView.getModel().beginInit();
        importApiControl.getBasedataPropCache().buildRowMapperCache(importBasedatas);
        formView.getModel().endInit();
    }

    private void initImportApiControl() {
        String entityNumber = formView.getModel().getDataEntityType().getName();
        // The local caches are looked up by the entity's name, so every import of the same entity
        // shares them.
        Map<BasedataItem, Object> cacheBasePKs = ApiServiceLocalCache.getBasePKs(entityNumber);
        Map<String, Map<Object, DynamicObject>> cacheBaseObjs = ApiServiceLocalCache.getBaseOBJs(entityNumber);
        importApiControl = new ImportApiControl(formView.getModel(), cacheBasePKs, cacheBaseObjs);
        importApiControl.getApiPropConverterContext().setAttDirPath(metadataContext.getAttDirPath());
        importApiControl.getApiPropConverterContext().setAttachmentPanelAps(metadataContext.getAttachmentPanelAps());
        // Options that are null or have no importmode entry mean import mode is off.
        boolean importMode = metadataContext.getOptions() != null && (boolean) metadataContext.getOptions().getOrDefault("importmode", false);
        importApiControl.setImportMode(importMode);
        // Requires getAbstractSave() to be non-null when init runs.
        importApiControl.setHasPermResult(metadataContext.getAbstractSave().getHasPermOrgResult());
        importApiControl.setRowMappers(metadataContext.getImportBillDatas());
        importApiControl.setFormShowParameterAppId(metadataContext.getFormShowParameterAppId());
    }

    private void createImportBasedatas() {
        // 基础资料缓存：1. 逐层构建 ImportSourceObject 2. 可缓存值统计到当前类 3. 构建 ImportCacheBasedata

        for (ImportBillData importBillData : metadataContext.getImportBillDatas()) {
            // 获取当前单据对应的数据包
            Map<String, Object> sourceObj = importBillData.getSourceObj();

            //构建主表基础资料
            buildImportBasedataAtHead(importBillData, sourceObj);
        }
    }

    private void buildImportBasedataAtHead(ImportBillData importBillData, Map<String, Object> sourceObj) {
        // Each head key is resolved against the model. A name with no property gives a null prop,
        // which tryAddImportBasedata skips and which cannot pass the EntryProp check.
        for (Map.Entry<String, Object> entry : sourceObj.entrySet()) {
            String propName = entry.getKey();
            IDataEntityProperty prop = formView.getModel().getProperty(propName);

            // A null parent marks the head level. Entry and sub-entry objects chain to this one.
            ImportSourceObject importSourceObject = new ImportSourceObject(sourceObj, null);
            tryAddImportBasedata(importBillData, metadataContext.getDataEntityByImportRowMapper(importBillData), prop,
                    entry.getValue(), importSourceObject);

            //构建明细基础资料
            buildImportBasedataAtEntry(importBillData, prop, entry.getValue(), importSourceObject);
        }
    }

    private void buildImportBasedataAtEntry(ImportBillData importBillData, IDataEntityProperty prop, Object value, ImportSourceObject parentImportSourceObject) {
        if (!(prop instanceof EntryProp)) {
            return;
        }

        // An entry value must be a list of maps. Any other shape fails this unchecked cast or the
        // loop below.
        List<Map<String, Object>> sourceObjs = (List<Map<String, Object>>) value;

        EntryType entityType = (EntryType) ((EntryProp) prop).getItemType();
        for (Map<String, Object> sourceObj : sourceObjs) {
            for (Map.Entry<String, Object> entry : sourceObj.entrySet()) {
                String propName = entry.getKey();

                // 分录主键字段名需加上分录标识前缀
                if ("id".equals(propName)) {
                    // For example, an entry type named entryentity turns the key id into
                    // entryentityid before the property lookup.
                    propName = entityType.getName() + propName;
                }

                DynamicProperty entryProp = entityType.getProperty(propName);
                ImportSourceObject importSourceObject = new ImportSourceObject(sourceObj, parentImportSourceObject);
                tryAddImportBasedata(importBillData, metadataContext.getDataEntityByImportRowMapper(importBillData), entryProp,
                        entry.getValue(), importSourceObject);

                //构建子明细基础资料
                buildImportBasedataAtSubEntry(importBillData, entryProp, entry.getValue(), importSourceObject);
            }
        }
    }

    private void buildImportBasedataAtSubEntry(ImportBillData importBillData, DynamicProperty prop, Object value, ImportSourceObject parentImportSourceObject) {
        // Only two levels are walked. Values under a sub-entry are collected, but nothing nested
        // deeper is visited.
        if (!(prop instanceof SubEntryProp)) {
            return;
        }

        List<Map<String, Object>> sourceObjs = (List<Map<String, Object>>) value;
        // The cast relies on SubEntryProp being an EntryProp, so sub-entry rows are read the same
        // way as entry rows.
        EntryType entityType = (EntryType) ((EntryProp) prop).getItemType();
        for (Map<String, Object> sourceObj : sourceObjs) {
            for (Map.Entry<String, Object> entry : sourceObj.entrySet()) {
                String propName = entry.getKey();

                // 分录主键字段名需加上分录标识前缀
                if ("id".equals(propName)) {
                    propName = entityType.getName() + propName;
                }

                DynamicProperty entryProp = entityType.getProperty(propName);
                ImportSourceObject importSourceObject = new ImportSourceObject(sourceObj, parentImportSourceObject);
                tryAddImportBasedata(importBillData, metadataContext.getDataEntityByImportRowMapper(importBillData), entryProp,
                        entry.getValue(), importSourceObject);
            }
        }
    }

    private void tryAddImportBasedata(ImportBillData importBillData, DynamicObject dataEntity, IDataEntityProperty property,
                                      Object value, ImportSourceObject importSourceObject) {
        // Null properties and unsupported classes are skipped silently, and those values are left
        // to normal conversion.
        if (property != null && supportCacheClass(property)) {
            ImportCacheBasedata importCacheBasedata = new ImportCacheBasedata(property, importBillData, dataEntity, value, importSourceObject);
            importBasedatas.add(importCacheBasedata);
        }
    }

    private boolean supportCacheClass(IDataEntityProperty prop) {
        // The class must match exactly, so subclasses of these property types are not cached. The
        // last two types are matched by class name, so this code holds no compile-time reference
        // to them.
        return prop.getClass() == BasedataProp.class ||
                prop.getClass() == OrgProp.class ||
                prop.getClass() == MainOrgProp.class ||
                prop.getClass() == MaterielProp.class ||
                prop.getClass() == UnitProp.class ||
                prop.getClass() == CurrencyProp.class ||
                StringUtils.equals(prop.getClass().getName(), "kd.bos.ext.bd.entity.property.SupplierProp")
                || StringUtils.equals(prop.getClass().getName(), "kd.bos.ext.bd.entity.property.CustomerProp");
    }
}
