/*
 * Batches the update-path loads. loadData only records rows by id, and after the parent's checks,
 * createData reads all recorded ids with one BusinessDataReader call. An id claimed by several
 * rows fails all of them with a duplicate-key message. A single-row id goes through the model's
 * load-data event, is pushed into the BillModel, passes the parent's status check and, if allowed,
 * is stored for that row. The cache is reset for each batch.
 */
package kd.bos.form.impt.process.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.impt.ImportBillData;
import kd.bos.form.impt.ImportBillResult;
import kd.bos.form.impt.context.MetadataContext;
import kd.bos.form.impt.context.ResultContext;
import kd.bos.mvc.bill.BillModel;

public class CreateDataEntityProcessFast extends CreateDataEntityProcess {

    /**
     * Maps an id to the rows that asked to load it, in input order.
     */
    private Map<Object, List<ImportBillData>> loadDataCache;

    @Override
    protected void initForSingleBatch(IFormView formView, MetadataContext metadataContext, ResultContext resultContext) {
        super.initForSingleBatch(formView, metadataContext, resultContext);
        this.loadDataCache = new HashMap<>();
    }

    @Override
    protected void loadData(ImportBillData rowMapper, Object pkId) {
        // Nothing is loaded and no result is recorded here; createData does both.
        loadDataCache.computeIfAbsent(pkId, x -> new LinkedList<>())
                .add(rowMapper);
    }

    @Override
    protected void createData() {
        super.createData();
        DynamicObject[] dataEntitys = batchLoadDataEntity();
        if (dataEntitys == null || dataEntitys.length == 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntitys) {
            // Ids the reader did not return get neither a result nor an entity here, and doProcess
            // then gives those rows a blank entity.
            List<ImportBillData> importRowMappers = loadDataCache.get(dataEntity.getPkValue());
            // Example: two rows both naming id 100 both get the duplicate error, and neither is
            // loaded.
            if (importRowMappers.size() > 1) {
                handleRepeatData(importRowMappers);
            } else {
                DynamicObject dataEntityFromBiz = fireLoadData(dataEntity);
                ((BillModel) formView.getModel()).push(dataEntityFromBiz == null ? dataEntity : dataEntityFromBiz);
                ImportBillResult[] importResults = validateLoadData(dataEntity, importRowMappers.get(0));
                if (importResults[0].isSuccess()) {
                    metadataContext.addDataEntity(importRowMappers.get(0).getRowIndex(), formView.getModel().getDataEntity());
                }
            }
        }
    }

    private void handleRepeatData(List<ImportBillData> importRowMappers) {
        for (ImportBillData rowMapper : importRowMappers) {
            // Builds one "label=value" pair per comma-separated key field. "id" gets a localized
            // label, known properties their display name, and unknown keys stay as written. For
            // example, "number,name" yields "number=A01，name=Test" when no display names are
            // found.
            String keyFields = metadataContext.getKeyFields();
            String[] splitKeyFields = StringUtils.split(keyFields, ",");
            List<String> keyFieldValue = new ArrayList<>(splitKeyFields.length);
            for (String keyField : splitKeyFields) {
                String keyFieldDisPlayName = keyField;
                if(StringUtils.equals(keyField,"id")){
                    keyFieldDisPlayName = ResManager.loadKDString("内码", "BasedataPropCache_1", "bos-import");
                } else if(formView.getModel().getProperty(keyField)!=null) {
                    keyFieldDisPlayName = formView.getModel().getProperty(keyField).getDisplayName().getLocaleValue();
                }
                Object value = rowMapper.getSourceObj().get(keyField);
                // For a JSONObject value, its "importprop" entry names the inner key whose value
                // is shown.
                if (value instanceof JSONObject){
                    Object importprop = ((JSONObject) value).get("importprop");
                    value = ((JSONObject) value).get(importprop);
                }
                String reData = keyFieldDisPlayName+ "=" + value;
                keyFieldValue.add(reData);
            }
            resultContext.addResultsForCreateDataEntity(rowMapper.getRowIndex(),
                    ImportBillResult.createError(String.format(ResManager.loadKDString(
                            "数据替换规则唯一值存在重复数据，导入失败：%s。", "CreateDataEntityProcessFast_1", "bos-import"),
                            StringUtils.join(keyFieldValue.toArray(),'，'))));
        }
    }

    private DynamicObject[] batchLoadDataEntity() {
        DynamicObject[] load;
        // The system property billmodel.splitpage (default false) switches to the paged read,
        // using start 0 and the model's entry page size.
        boolean splitPage = Boolean.parseBoolean(System.getProperty("billmodel.splitpage", "false"));
        if (splitPage) {
            load = BusinessDataReader.load(loadDataCache.keySet().toArray(), formView.getModel().getDataEntityType(),
                    Boolean.TRUE, 0, formView.getModel().getEntryPageSize());
        } else {
            load = BusinessDataReader.load(loadDataCache.keySet().toArray(), formView.getModel().getDataEntityType(),
                    Boolean.TRUE);
        }
        return load;
    }

    /**
     * Returns the entity a load-data handler set on the event, or null when none did.
     */
    private DynamicObject fireLoadData(DynamicObject dynamicObject) {
        LoadDataEventArgs e = new LoadDataEventArgs(formView.getModel(), dynamicObject.getPkValue());
        modelEventProxy.fireLoadData(e);
        return e.getDataEntity();
    }

    /**
     * Records the row's result and returns the array so the caller can check whether it succeeded.
     */
    private ImportBillResult[] validateLoadData(DynamicObject dynamicObject, ImportBillData rowMapper) {
        ImportBillResult[] importResults = new ImportBillResult[1];
        validateLoadData(formView.getModel(), dynamicObject.getPkValue(), importResults);
        resultContext.addResultsForCreateDataEntity(rowMapper.getRowIndex(), importResults[0]);
        return importResults;
    }

}
