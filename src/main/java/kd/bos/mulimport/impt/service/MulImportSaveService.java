/*
 * Saves one batch of converted import rows, entity by entity, and then reports progress. For each
 * entity number in the context, it drains that entity's queue and runs the entity's save operation
 * on all drained objects. Save errors are mapped back to Excel rows in the entity's import result,
 * and a thrown save exception marks the entity's whole batch failed. One progress entry is added
 * per entity, empty or not. The totals then feed the context's global progress and, if present,
 * the task progress callback.
 */
package kd.bos.mulimport.impt.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.background.MulImportProgress;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulEntityImportingInfo;
import kd.bos.mulimport.resolve.model.MulImportConvertData;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 数据保存服务
 */
public class MulImportSaveService {

    private static final Log log = LogFactory.getLog(MulImportSaveService.class);
    private static final String BOS_IMPORT = "bos-import";
    /**
     * Page-cache key whose string value, parsed as a boolean, says whether the user chose a
     * first-import run.
     */
    private final String CACHE_KEY_CHOOSE_FIRST_IMPORT = "chooseFirstImport";

    /**
     * startRow is the batch's first Excel row; a save exception's full message is recorded against
     * it.
     */
    public void manageData(MulImportContext context, int startRow) {
        Set<String> entityNumberSet = context.getEntityNumberSet();
        Map<String, MulEntityImportResult> entityImportResult = context.getEntityImportResult();
        List<MulEntityImportingInfo> entityProgressInfos = new ArrayList<>();
        // Incremented once per entity on every path, so each progress entry carries its entity's
        // position in the set's iteration order.
        int index = 0;
        for (String entityNumber : entityNumberSet) {
            // The context must hold a LinkedBlockingQueue here, or the cast fails.
            LinkedBlockingQueue<MulImportConvertData> entityDatas = (LinkedBlockingQueue<MulImportConvertData>) context.getEntityData(entityNumber);
            MulEntityImportResult importResult = entityImportResult.get(entityNumber);
            if (CollectionUtils.isEmpty(entityDatas)) {
                // 本批次，实体没有数据
                addEntityProgressInfo(entityProgressInfos, importResult, entityNumber, index++);
                continue;
            }

            // entityDataMap maps each object to its Excel row so error indexes can be traced back.
            // convertDataMap maps each row to its data so that data can be flagged failed. A
            // repeated Excel row keeps only the last data.
            Map<DynamicObject, Integer> entityDataMap = new HashMap<>(8);
            Map<Integer, MulImportConvertData> convertDataMap = new HashMap<>(8);
            // Size is read once, so only items present at this point are polled and removed;
            // anything queued later stays for a later batch.
            int size = entityDatas.size();
            for (int i = 0; i < size; i++) {
                MulImportConvertData data = entityDatas.poll();
                entityDataMap.put(data.getData(), data.getExcelRow());
                convertDataMap.put(data.getExcelRow(), data);
            }

            // The options mark this as a new-data batch import that generates bill numbers and
            // skips warnings and interactive prompts.
            OperateOption option = OperateOption.create();
            option.setVariableValue("importtype", "new");
            option.setVariableValue("autogeneratebillno", String.valueOf(true));
            option.setVariableValue("ignorewarn", String.valueOf(true));
            option.setVariableValue("batchImport", String.valueOf(true));
            option.setVariableValue("ignoreinteraction", String.valueOf(true));
            option.setVariableValue("importtag_of_datasource", String.valueOf(true));
            option.setVariableValue("updateEntrySummaryEnable", String.valueOf(true));
            Operations ops = EntityMetadataCache.getDataEntityOperations(FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId());
            String opSave = ops.getSave();
            // Error indexes returned by the save refer to this array, so the same array is used to
            // look them up later.
            DynamicObject[] dynamicObjects = entityDataMap.keySet().toArray(new DynamicObject[0]);
            log.error("[本次保存：]" + entityDataMap.size() + "张单据");
            OperationResult operationResult = null;
            try {
                // Try-with-resources closes the trace span even when the save throws.
                try(EntityTraceSpan entityTraceSpan = EntityTracer.create(getClass().getSimpleName(), "mulImportSave")){
                    operationResult = OperationServiceHelper.executeOperate(opSave, entityNumber, dynamicObjects,option);
                }
            } catch (Exception e) {
                log.error(e);
                // A thrown exception fails every row of this entity's batch, and the loop moves on
                // to the next entity.
                dealSaveFailResult(importResult, startRow, convertDataMap, e.getMessage());
                // 注意结果要加1
                addEntityProgressInfo(entityProgressInfos, importResult, entityNumber, index++);
                continue;
            }
            // A null result or a successful one skips error mapping.
            if ((operationResult != null) && (!operationResult.isSuccess())) {
                List<IOperateInfo> errorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo errorInfo : errorOrValidateInfo) {
                    // Only OperateErrorInfo carries the index of the object it belongs to; other
                    // info types are passed over.
                    if (errorInfo instanceof OperateErrorInfo) {
                        OperateErrorInfo operateErrorInfo = (OperateErrorInfo) errorInfo;
                        int dataEntityIndex = operateErrorInfo.getDataEntityIndex();
                        DynamicObject dynamicObject = dynamicObjects[dataEntityIndex];
                        Integer excelRowIndex = entityDataMap.get(dynamicObject);
                        if (excelRowIndex == null) {
                            continue;
                        }
                        importResult.setFailedRow(excelRowIndex);
                        importResult.recodeErrorInfo(excelRowIndex, errorInfo.getMessage());

                        MulImportConvertData convertData = convertDataMap.get(excelRowIndex);
                        convertData.setSuccess(false);
                    }
                }
                entityDataMap.clear();
            }
            // 注意结果要加1
            addEntityProgressInfo(entityProgressInfos, importResult, entityNumber, index++);
        }
        // The total covers every entity in the result map, not only this batch, and skips
        // entry-type entities.
        int totalBillNum = calculateWholeDataNum(entityImportResult);
        // 全局进度
        context.feedbackProgress(totalBillNum, entityProgressInfos, context.isFirstImport());
        // 局部进度
        MulImportProgress importProgress = context.getImportProgress();
        if (importProgress != null) {
            // The finished count sums the converted rows of every progress entry.
            int finishBillNum = calculateFinishBillNum(entityProgressInfos);
            // A missing cache value parses as false, so no stage recalculation happens.
            boolean chooseFirstImport = Boolean.parseBoolean((String) context.getView().getPageCache().get(CACHE_KEY_CHOOSE_FIRST_IMPORT));
            context.getImportProgress().feedbackProgress(finishBillNum, totalBillNum, context.isFirstImport(), chooseFirstImport);
        }
    }

    /**
     * A blank message, or the literal text "null", gets the generic failure text; otherwise the
     * message is embedded in it.
     */
    private void dealSaveFailResult(MulEntityImportResult importResult, int startRow, Map<Integer, MulImportConvertData> convertDataMap, String message) {
        String showMessage = !StringUtils.isBlank(message) && !StringUtils.equals("null", message) ?
                String.format(ResManager.loadKDString("保存服务出错，本批数据保存失败，错误信息：%s", "MulImportStepPlugin_36", BOS_IMPORT, new Object[0]), message) :
                ResManager.loadKDString("保存服务出错，本批数据保存失败。", "MulImportStepPlugin_41", BOS_IMPORT, new Object[0]);
        importResult.recodeErrorInfo(startRow, showMessage);

        for (Map.Entry<Integer, MulImportConvertData> entry : convertDataMap.entrySet()) {
            MulImportConvertData convertData = entry.getValue();
            convertData.setSuccess(false);

            int excelRow = convertData.getExcelRow();
            importResult.setFailedRow(excelRow);
            // The full message sits on startRow. Later rows get a short note pointing to it, while
            // startRow itself only gets marked failed.
            if (excelRow > startRow) {
                importResult.recodeErrorInfo(excelRow, String.format(
                        ResManager.loadKDString("保存服务出错，本批数据保存失败，请先解决报错。", "MulImportStepPlugin_37", BOS_IMPORT, new Object[0]), message));
            }
        }
    }

    /**
     * Success is converted rows minus failed rows: 10 converted with 3 failed gives 7.
     */
    private void addEntityProgressInfo(List<MulEntityImportingInfo> entityProgressInfos, MulEntityImportResult importResult,
                                       String entityNumber, int index) {
        int total = importResult.getTotalRowsIndex().size();
        int covertDataSize = importResult.getCovertRows().size();
        int failed = importResult.getFailed();
        int success = covertDataSize - failed;

        entityProgressInfos.add(new MulEntityImportingInfo(covertDataSize, entityNumber, importResult.getEntityName(), total, success, failed, index));
    }

    /**
     * 计算 全部待导入数据的条数
     */
    private int calculateWholeDataNum(Map<String, MulEntityImportResult> entityImportResult) {
        // Two bill entities with 50 and 30 rows give 80; an entry entity's rows add nothing.
        int wholeDataNum = 0;
        for (Map.Entry<String, MulEntityImportResult> importResultEntry : entityImportResult.entrySet()) {
            MulEntityImportResult importResult = importResultEntry.getValue();
            // 忽略子分录实体
            if (importResult.getEntityType() instanceof EntryType) {
                continue;
            }

            wholeDataNum += importResult.getTotalRowsIndex().size();
        }

        return wholeDataNum;
    }

    /**
     * 计算 已完成导入的数据条数
     */
    private int calculateFinishBillNum(List<MulEntityImportingInfo> entityProgressInfos) {
        int FinishBillNum = 0;
        for (MulEntityImportingInfo entityProgressInfo : entityProgressInfos) {
            FinishBillNum += entityProgressInfo.getCovertDataSize();
        }

        return FinishBillNum;
    }

}
