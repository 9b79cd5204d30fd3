/*
 * Converts the rows of a multi-sheet Excel import into DynamicObject bills. Each head sheet is
 * read in batches of rows, and for every batch the linked entry and subentry sheets are read again
 * to fill the entries of the bills made from that batch. Rows are linked by contact columns: a
 * child row holds its parent's contact value, and contactMap maps a unique entity key and contact
 * value to the bill data that row belongs to. Successful bills of a batch are queued in the
 * context and passed to MulImportSaveService.manageData before the next batch starts, while
 * per-row results and error texts collect in MulEntityImportResult objects looked up by unique
 * entity key. After each batch, failures are spread to linked child rows and up to parent rows.
 */
package kd.bos.mulimport.resolve.service;

import static kd.bos.mulimport.resolve.utils.MulImportConvertUtils.getEntityImportResult;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.cache.selector.SimpleReadCacheSelector;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.metadata.Cell;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.excel.read.metadata.holder.ReadRowHolder;
import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.impt.service.MulImportSaveService;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.convert.MulImportPropConvert;
import kd.bos.mulimport.resolve.convert.MulImportPropConvertFactory;
import kd.bos.mulimport.resolve.model.MulImportConvertData;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportFile;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulImportTypeEnum;
import kd.bos.mulimport.resolve.utils.MulImportConvertUtils;
import kd.bos.mulimport.result.model.MulCovertRow;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 * 直接读取dym，数据填充
 * </p>
 *
 */
public class MulImportConvertService extends AbstractImportResolveService {
    private final static Log log = LogFactory.getLog(MulImportConvertService.class);

    //存储所有单据空数据包
    private Map<String, DynamicObject> blankDataEntity = new HashMap<>();
    /**
     * Receives the collected bills of each head batch through manageData, called once per batch
     * with that batch's start row.
     */
    private MulImportSaveService saveService = new MulImportSaveService();

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String BOS_IMPORT = "bos-import";

    /**
     * Number of head-sheet rows converted per batch; the child sheets are re-read once per batch.
     */
    private final int batchSize = 5000;

    /**
     * With isInit true, a result object is created for every mapping rule before any conversion
     * looks one up by unique entity key.
     */
    public MulImportConvertService(MulImportContext context, boolean isInit) {
        super(context);
	    if(isInit){
		    initEntityResultInfo();
	    }
    }

    /**
     * Starts the batched read of one head rule; the first batch ends at startRow + batchSize, e.g.
     * start row 1 gives an end index of 5001, so rows 1 to 5000 form the first batch.
     */
    private void resolveXlsxForCovert(MulImportDataMappingRule rule,
                                      Map<String, Set<Integer>> childAndSubRuleResolvedRows) {
        int startRow = rule.getStartRow();
        int currentBatch = startRow + batchSize;
        MainEntityType entityType = (MainEntityType) rule.getEntityType();
        // The catch ignores ExcelAnalysisException, the type also used for the batch-end signal.
        try(EntityTraceSpan entityTraceSpan = EntityTracer.create(this.getClass().getSimpleName(), "resolveXlsxForCovert")){
            // Ref wraps the batch end index so that the recursive calls made for later batches can
            // move it forward.
            this.batchReadHead(entityType, rule, new Ref(currentBatch), childAndSubRuleResolvedRows);
        }catch (ExcelAnalysisException e){

        }
    }

    /**
     * Converts one batch of head rows, then re-reads the file for the next batch by calling itself
     * from the listener. Each batch reads the sheet from its start, skipping rows below startRow
     * and stopping with a marker exception once a row reaches the end index. Child sheets,
     * queueing, saving and failure spreading all run per batch, on this batch's own convertDatas
     * and contactMap.
     */
    private void batchReadHead(MainEntityType entityType, MulImportDataMappingRule rule,
                               Ref refBatchIndex, Map<String, Set<Integer>> childAndSubRuleResolvedRows) {
        // Contact values of this batch's head rows; the child-sheet listener only accepts rows
        // whose parent contact value is in this list.
        List<String> headContactVals = new ArrayList<>(batchSize);
        Integer contactIndex = rule.getContactFieldCol();
        Ref refIsFinish = new Ref(Boolean.FALSE);

        List<MulImportDataMappingRule> contactSheets = rule.getContactRules();
        String mainEntityNumber = rule.getMainEntityNumber();
        final String currentUniqueEntityKey = rule.getCurrentUniqueEntityKey();

        //每批起始行
        int startRow = refBatchIndex.getValue() - batchSize;
        // Bill data of every head row in this batch that has a contact column, successful or not;
        // used for queueing and for spreading failures.
        List<MulImportConvertData> convertDatas = new ArrayList<>();
        // Unique entity key to contact value to bill data; entry rows register their own contact
        // values here so that subentry rows can find the same bill.
        Map<String, Map<String, MulImportConvertData>> contactMap = new HashMap<>();
        // Seeds the head rule's map, which convertHeadData fetches without a null check.
        contactMap.putIfAbsent(currentUniqueEntityKey, new HashMap<>());
        ReadSheet headSheet = EasyExcelFactory.readSheet(rule.getDataSheetIndex(), rule.getDataSheetName())
                .registerReadListener(new AnalysisEventListener<Map<Integer, String>>() {
                    // The context's queue for this main entity; the successful bills of each batch
                    // are appended to it.
                    Queue<MulImportConvertData> entityData = mulImportContext.getEntityData(mainEntityNumber);

                    // Rows below startRow were handled by an earlier batch and are read only to
                    // reach this batch's range.
                    public void invoke(Map<Integer, String> row, AnalysisContext analysisContext) {
                        ReadRowHolder curRowHolder = analysisContext.readRowHolder();
                        Integer curRowIndex = curRowHolder.getRowIndex();

                        // Reaching the end index stops this batch; onException below catches the
                        // marker and carries on with the next batch.
                        if(curRowIndex >= refBatchIndex.getValue()){
                            throw new ExcelAnalysisException("current head batch end");
                        }

                        //起始行之后的数据才执行处理
                        if (curRowIndex >= startRow) {
                            // A head row with no contact value is still converted but cannot have
                            // child rows linked to it.
                            if (row.get(contactIndex) != null) {
                                //保存表单联系标识值
                                headContactVals.add(row.get(contactIndex));
                            }
                            // Conversion writes into convertDatas and contactMap, which the child
                            // sheets read when the batch ends.
                            convertHeadData(entityType, rule, curRowHolder, convertDatas, contactMap);
                        }
                    }

                    // Runs when the sheet ends before the end index, i.e. for the last batch.
                    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
                        //读取一个批次sheet完成后但在清理前，开始处理子页签
                        resolveChildSheet(contactSheets, headContactVals, contactMap, childAndSubRuleResolvedRows);
                        // Only successful bills are queued; failed ones stay in convertDatas for
                        // recodeSubEntryFail.
                        List<MulImportConvertData> collect =
                                convertDatas.stream().filter(MulImportConvertData::isSuccess).collect(Collectors.toList());

                        entityData.addAll(collect);
                        // startRow is the first row of this batch, e.g. 5001 for the second batch.
                        saveService.manageData(mulImportContext, startRow);

	                    refIsFinish.setFlag(true);
                    }

                    // Handles the batch-end marker: finishes this batch, then starts the next one
                    // before this reader stops. Other exceptions are not rethrown here.
                    public void onException(Exception exception, AnalysisContext context) throws Exception {
                        if (exception instanceof ExcelAnalysisException && StringUtils.equals(exception.getMessage(), "current head batch end")) {
                            // Children must be read before the bills are queued, since entry rows
                            // are added to those same bill objects.
                            resolveChildSheet(contactSheets, headContactVals, contactMap, childAndSubRuleResolvedRows);
                            List<MulImportConvertData> collect =
                                    convertDatas.stream().filter(MulImportConvertData::isSuccess).collect(Collectors.toList());

                            entityData.addAll(collect);
                            saveService.manageData(mulImportContext, startRow);

                            // E.g. end index 5001 becomes 10001, so the next call treats rows 5001
                            // to 10000 as its batch.
                            refBatchIndex.setValue(refBatchIndex.getValue() + batchSize);
                            // The next batch opens the file again and runs to completion inside
                            // this listener call, so later batches finish before this one's reader
                            // is closed.
                            batchReadHead(entityType, rule, refBatchIndex, childAndSubRuleResolvedRows);
                            // Rethrowing stops this reader; it surfaces in the catch below, where
                            // failure spreading for this batch runs.
                            throw exception;
                        }
                    }
                }).build();

        SimpleReadCacheSelector simpleReadCacheSelector = new SimpleReadCacheSelector();
        simpleReadCacheSelector.setMaxUseMapCacheSize(5L);
        simpleReadCacheSelector.setMaxCacheActivateBatchCount(20);
        // A new file stream is opened for every batch and closed by try-with-resources.
        try(MulImportFile file = new MulImportFile(getMulImportContext().getExcelPath(), false)){
            ExcelReader excelReader = EasyExcelFactory.read(file.getInputStream())
                    .excelType(ExcelTypeEnum.XLSX)
                    .readCacheSelector(simpleReadCacheSelector)
                    .autoCloseStream(true)
                    .build();

            excelReader.read(headSheet);
            // Reached only when the sheet was read to its end; spreads this batch's failures to
            // child rows and then up to parents.
            recodeSubEntryFail(contactSheets, convertDatas);
            recodeParentEntryFail(rule);
            excelReader.finish();
            Thread.sleep(0);

        } catch (Exception e) {
            // 允许前面exception中断读取，这里就不记录。出现exception实际是本类自动抛出的，忽略不记录
            if(!(e instanceof ExcelAnalysisException && StringUtils.equals(e.getMessage(), "current head batch end"))) {
                // Errors other than the batch-end marker are only logged; the lists are still
                // cleared below.
                log.error("[MulImport:Convert error]" + e);
            } else {
                // The batch-end case still spreads failures for this batch, after all later
                // batches have run in the recursive call.
                recodeSubEntryFail(contactSheets, convertDatas);
                recodeParentEntryFail(rule);
            }
        }
        // Releases this batch's bill data; the bills already queued are kept by the context's
        // queue.
        convertDatas.clear();
        contactMap.clear();
    }

    /**
     * This reads every child sheet of the head rule together with its grandchild sheets. Only rows
     * that link to contact values from the current head batch are kept. Each batch reopens the
     * file, and childAndSubRuleResolvedRows stops rows from being converted twice.
     */
    private void resolveChildSheet(List<MulImportDataMappingRule> readSheetList,
                                   List<String> headContactVals,
                                   Map<String, Map<String, MulImportConvertData>> contactMap,
                                   Map<String, Set<Integer>> childAndSubRuleResolvedRows) {

        // Child unique key to the contact values of child rows accepted in this call; grandchild
        // rows are accepted only if their parent contact value is in it.
        Map<String, Set<String>> subContactValMap = new HashMap<>();
        for(MulImportDataMappingRule childRule : readSheetList){
            // One sheet for the child plus one per grandchild rule.
            List<ReadSheet> readSheets = new ArrayList<>(childRule.getContactRules().size()+1);
            int dataSheetIndex = childRule.getDataSheetIndex();
            int startRow = childRule.getStartRow();
            // pCol is read as the parent contact column and subCol as this sheet's own contact
            // column, which grandchild rows refer to.
            final Integer pCol = childRule.getParentContactFieldCol();
            final Integer subCol = childRule.getContactFieldCol();
            final String childSheetUniqueEntityKey = childRule.getCurrentUniqueEntityKey();

            ReadSheet readSheet = EasyExcelFactory.readSheet(dataSheetIndex, childRule.getDataSheetName())
                    .registerReadListener(new AnalysisEventListener<Map<Integer, String>>() {
                        // Rows go through three filters in order: already resolved, blank parent
                        // contact, and parent contact not in this head batch.
                        public void invoke(Map<Integer, String> row, AnalysisContext analysisContext) {
                            //处理数据
                            Integer curRowIndex = analysisContext.readRowHolder().getRowIndex();

                            // This holds the rows already attached to a head bill in an earlier
                            // batch; it starts empty in convert.
                            Set<Integer> resolvedRows = childAndSubRuleResolvedRows.get(childSheetUniqueEntityKey);
                            //跳过已处理行
                            if(resolvedRows.contains(curRowIndex)){
                                return;
                            }

                            //父联系字段
                            String parentContactValue = row.get(pCol);
                            if(StringUtils.isBlank(parentContactValue)){
                                return;
                            }
                            //头页签联系不存在
                            if(!headContactVals.contains(parentContactValue)){
                                return;
                            } else {
                                // Adds the row as an entry of the head bill found through
                                // contactMap for its parent contact value.
                                convertEntryData(row, childRule, analysisContext.readRowHolder(), contactMap);

                                // Recorded only after conversion, whether or not conversion
                                // succeeded, so grandchildren of a failed entry row are still read
                                // and then failed through isParentFail.
                                String subContactValue = row.get(subCol);
                                if(subContactValue != null){
                                    subContactValMap.computeIfAbsent(childSheetUniqueEntityKey, i -> new HashSet<>()).add(subContactValue);
                                }
                                // Only accepted rows are recorded, so a skipped row is read again
                                // in later batches.
                                resolvedRows.add(curRowIndex);

                            }
                        }

                        // Nothing to do at sheet end; results are written row by row.
                        public void doAfterAllAnalysed(AnalysisContext analysisContext) { }

                    }).headRowNumber(startRow).build();
            // headRowNumber(startRow) makes the reader skip the first startRow rows of the child
            // sheet as header rows.
            readSheets.add(readSheet);

            List<MulImportDataMappingRule> subSheets = childRule.getContactRules();
            // Each grandchild sheet is read in the same pass, after its child sheet in readSheets
            // order.
            for(MulImportDataMappingRule subSheet : subSheets){
                Integer parentContactCol = subSheet.getParentContactFieldCol();
                final String subSheetUniqueEntityKey = subSheet.getCurrentUniqueEntityKey();
                final String parentUniqueEntityKey = subSheet.getParentUniqueEntityKey();

                ReadSheet readSubSheet = EasyExcelFactory.readSheet(subSheet.getDataSheetIndex(), subSheet.getDataSheetName())
                        .registerReadListener(new AnalysisEventListener<Map<Integer, String>>() {
                            public void invoke(Map<Integer, String> row, AnalysisContext analysisContext) {

                                // Fetched per row, not once, since the child sheet fills
                                // subContactValMap during the same read.
                                Set<String> contactValSet = subContactValMap.get(parentUniqueEntityKey);
                                //处理数据
                                Integer curRowIndex = analysisContext.readRowHolder().getRowIndex();

                                // Grandchild rows use their own resolved-row set, keyed by the
                                // grandchild's unique entity key.
                                Set<Integer> resolvedRows = childAndSubRuleResolvedRows.get(subSheetUniqueEntityKey);
                                //跳过已处理行
                                if(resolvedRows.contains(curRowIndex)){
                                    return;
                                }

                                //父联系字段
                                String parentContactValue = row.get(parentContactCol);
                                if(StringUtils.isBlank(parentContactValue)){
                                    return;
                                }
                                //上级页签未被处理
                                if(contactValSet == null || !contactValSet.contains(parentContactValue)){
                                    // Also skips every row when no child row of this batch had a
                                    // contact value, as the set is then null.
                                    return;
                                } else {
                                    // Resolved only after a match, so an unmatched grandchild row
                                    // is tried again in the next head batch.
                                    convertEntryData(row, subSheet, analysisContext.readRowHolder(), contactMap);
                                    resolvedRows.add(curRowIndex);
                                }

                            }

                            public void doAfterAllAnalysed(AnalysisContext analysisContext) { }

                        }).headRowNumber(subSheet.getStartRow()).build();
                readSheets.add(readSubSheet);
            }

            SimpleReadCacheSelector simpleReadCacheSelector = new SimpleReadCacheSelector();
            simpleReadCacheSelector.setMaxUseMapCacheSize(5L);
            simpleReadCacheSelector.setMaxCacheActivateBatchCount(20);

            // Each child rule opens the file again; the child and its grandchildren share this one
            // read.
            try(MulImportFile file = new MulImportFile(getMulImportContext().getExcelPath(), false)){
                ExcelReader excelReader = EasyExcelFactory.read(file.getInputStream())
                        .excelType(ExcelTypeEnum.XLSX)
                        .readCacheSelector(simpleReadCacheSelector)
                        .autoCloseStream(true)
                        .build();

                // The child sheet is read before the grandchild sheets, so subContactValMap is
                // already filled when grandchild rows arrive.
                excelReader.read(readSheets);
                excelReader.finish();
                Thread.sleep(0);
            } catch (Exception e) {
                // Failure of one child rule is logged and the loop goes on to the next child rule.
                log.error("[MulImport failed]" + e);
            }
        }
    }

    /**
     * Mutable holder captured by the anonymous listeners and the recursive batch calls; each
     * constructor sets only its own field, leaving the other null.
     */
    static class Ref{
        Integer intVal;
        Boolean flag;
        public Ref(Integer value) {
            this.intVal = value;
        }
        public Ref(Boolean flag) {
            this.flag = flag;
        }

        public Integer getValue() {
            return intVal;
        }
        public void setValue(Integer value) {
            this.intVal = value;
        }
        public Boolean getFlag() {
            return flag;
        }
        public void setFlag(Boolean flag) {
            this.flag = flag;
        }
    }

    @Override
    public void convert() {
        // Only HEAD rules start a read; entry and subentry rules are reached through each head
        // rule's contact rules.
        List<MulImportDataMappingRule> rules = this.mulImportContext.getMulImportDataMappingRuleList();
        //记录每个子和孙子表(有联系字段关联的)已读行，避免重复处理
        Map<String, Set<Integer>> childRuleResolvedRows = rules.stream().filter(item -> item.getMulImportResolveTypeEnum() != MulImportResolveTypeEnum.HEAD)
                .collect(Collectors.toMap(MulImportDataMappingRule::getCurrentUniqueEntityKey, v -> new HashSet<>()));
        // The resolved-row sets are shared by all head rules and batches, so a child row attached
        // once is never converted again.
        for (MulImportDataMappingRule rule : rules) {
            if(rule.getMulImportResolveTypeEnum() != MulImportResolveTypeEnum.HEAD){
                continue;
            }

            // The main entity is registered before its read and marked finished after it, and
            // progress is reported after each head rule.
            mulImportContext.getEntityNumberSet().add(rule.getMainEntityNumber());
            this.resolveXlsxForCovert(rule, childRuleResolvedRows);
            mulImportContext.getFinishEntity().add(rule.getMainEntityNumber());
            mulImportContext.feedbackProgress(mulImportContext.getFinishEntity());
        }
    }

    /**
     * 记录子页签导入失败
     *
     * @param contactRules
     * @param convertDataList
     */
    private void recodeSubEntryFail(List<MulImportDataMappingRule> contactRules, List<MulImportConvertData> convertDataList) {

        // Only failed bills are handled; their contact value drives the spread to lower levels.
        for(MulImportConvertData billData : convertDataList){
            if(billData.isSuccess()){
                continue;
            }
            String entityNumber = billData.getEntityNumber();
            // Looked up by the bill's entity number rather than by a unique entity key.
            MulEntityImportResult mainEntityImportResult = getEntityImportResult(mulImportContext, entityNumber);
            String contactValue = billData.getContactValue();

            //联系字段在本层导入失败了
            List<MulCovertRow> failedRows = mainEntityImportResult.getFailedRowsByContactVal(contactValue);
            // If the head rows with this contact value have no failed row yet, the first such row
            // is marked failed with the shared-bill message, so the user sees why the bill failed.
            if(CollectionUtils.isEmpty(failedRows)){
                List<MulCovertRow> covertRows = mainEntityImportResult.getCovertRowsByContactVal(contactValue);
                if (CollectionUtils.isNotEmpty(covertRows)) {
                    //始终取集合第一个
                    MulCovertRow covertRow = covertRows.get(0);
                    covertRow.setSuccess(false);
                    mainEntityImportResult.recodeErrorInfo(covertRow.getRowIndex(),
                            ResManager.loadKDString("因同一张单据的其他数据导入失败，导致该数据导入失败，请前往其他页签检查并修改数据。",
                                    "MulImportConvertService_4", BOS_IMPORT));
                }
            }
            // Every row in lower sheets linked to this contact value is failed too, recursively
            // through grandchildren.
            recordSubEntityFailed(contactValue, contactRules);
        }
    }

    /**
     * 子页签导入失败时，记录关联的父页签行失败
     *
     * @param rule
     */
    private void recodeParentEntryFail(MulImportDataMappingRule rule) {
        // Spreads child failures upward to the head after each batch.
        List<MulImportDataMappingRule> contactRules = rule.getContactRules();
        for(MulImportDataMappingRule contactRule : contactRules){
            List<MulImportDataMappingRule> subEntryRules = contactRule.getContactRules();
            for(MulImportDataMappingRule subEntryRule : subEntryRules){
                // Grandchild to child runs before child to head, so child rows already marked from
                // their grandchildren are in place when the child level is carried up.
                recodeParentFail(subEntryRule);
            }
            recodeParentFail(contactRule);
        }
    }

    /**
     * For each failed child row, every parent row whose contact value equals the child's parent
     * contact value is marked failed.
     */
    private void recodeParentFail(MulImportDataMappingRule childRule) {
        MulEntityImportResult childImportResult = getEntityImportResult(getMulImportContext(), childRule.getCurrentUniqueEntityKey());
        MulEntityImportResult parentImportResult = getEntityImportResult(getMulImportContext(), childRule.getParentUniqueEntityKey());

        List<MulCovertRow> childFailedRows = childImportResult.getFailedRows();
        for (MulCovertRow childFailedRow : childFailedRows) {
            String parentContactVal = childFailedRow.getParentContactVal();
            List<MulCovertRow> entityCovertRows = parentImportResult.getCovertRowsByContactVal(parentContactVal);
            for (MulCovertRow entityCovertRow : entityCovertRows) {
                // The message is added only to a row not yet marked, so a parent with several
                // failed children gets it once.
                if (entityCovertRow.isSuccess()) {
                    parentImportResult.recodeErrorInfo(entityCovertRow.getRowIndex(),
                            ResManager.loadKDString("因同一张单据的其他数据导入失败，导致该数据导入失败，请前往其他页签检查并修改数据。",
                                    "MulImportConvertService_4", BOS_IMPORT));
                }
                // Marked failed even if it was already failed; this is idempotent.
                entityCovertRow.setSuccess(false);
            }
        }
    }

    /**
     * 转换主实体数据
     *
     * @param dataEntityType
     * @param rule
     * @param curRowHolder
     */
    private void convertHeadData(MainEntityType dataEntityType,
                                 MulImportDataMappingRule rule, ReadRowHolder curRowHolder,
                                 List<MulImportConvertData> convertDatas, Map<String, Map<String, MulImportConvertData>> contactMap) {
        Integer rowIndex = curRowHolder.getRowIndex();
        String entityNumber = rule.getCurrentEntityNumber();
        Integer contactFieldCol = rule.getContactFieldCol();
        // The row is read from the holder's current analysis result, the same map the listener
        // received.
        Map<Integer, String> row = (Map<Integer, String>) curRowHolder.getCurrentRowAnalysisResult();
        // A contact column index below zero counts as no contact column; such rows become
        // standalone bills.
        boolean hasContactField = (contactFieldCol != null && contactFieldCol >= 0);

        String nextContactVal = row.get(contactFieldCol);
        String uniqueResultKey = rule.getCurrentUniqueEntityKey();
        Map<String, MulImportConvertData> convertDataMap = contactMap.get(uniqueResultKey);
        // The row is logged as successful first; later steps mark it failed through setFailedRow
        // or setSuccess.
        getEntityImportResult(mulImportContext, uniqueResultKey).getCovertRows().add(
                new MulCovertRow(rowIndex, nextContactVal, null, true));
        MulImportConvertData mainConvertData = null;
        try {
            // Returns null when the new, update or new-update lookup failed; the error text has
            // already been recorded.
            DynamicObject mainDataEntity = this.genMainDataEntity(rowIndex, row, dataEntityType, rule);
            if (mainDataEntity == null) {
                getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
                // Without a contact column, a failed row has no children to cascade to, so nothing
                // else is kept.
                if (!hasContactField) {
                    return;
                }
                // A failed placeholder is still added so that recodeSubEntryFail fails the child
                // rows linked to this contact value.
                mainConvertData = new MulImportConvertData(entityNumber, nextContactVal,
                        null, rowIndex);
                mainConvertData.setSuccess(false);
                convertDatas.add(mainConvertData);

                // putIfAbsent keeps the first head row of a contact value; a later row with the
                // same value is still converted and listed but children attach to the first.
                convertDataMap.putIfAbsent(mainConvertData.getContactValue(), mainConvertData);
                return;
            }

            if (hasContactField) {
                mainConvertData = new MulImportConvertData(entityNumber, nextContactVal,
                        mainDataEntity, rowIndex);
            }

            // Field values are written into the data packet; the result is false when the row has
            // any recorded error.
            boolean success = this.setValue(curRowHolder, row, rule, mainDataEntity, mainConvertData);
            if (!success) {
                getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
                if (!hasContactField) {
                    return;
                } else {
                    mainConvertData.setSuccess(false);
                }
            }

            // Contact bills wait for the batch end, so that child rows can be added before they
            // are queued.
            if (hasContactField) {
                convertDatas.add(mainConvertData);

                convertDataMap.putIfAbsent(mainConvertData.getContactValue(), mainConvertData);
                return;
            }
            // Bills without a contact column cannot get child rows, so they are queued at once
            // rather than at batch end.
            this.mulImportContext.getEntityData(entityNumber).offer(new MulImportConvertData(entityNumber, null,
                    mainDataEntity, rowIndex));
        } catch (Exception e) {
            // Any exception fails the row with its message; the bill data, if already created, is
            // marked failed.
            log.error("kd.bos.mulimport.resolve.service.MulImportConvertService.convertHeadData", e);
            getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
            getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, e.getMessage());
            if (mainConvertData != null) {
                mainConvertData.setSuccess(false);
            }
        }
    }

    /**
     * 转换子实体数据
     *
     * @param row
     * @param childRule
     * @param curRowHolder
     */
    private void convertEntryData(Map<Integer, String> row,
                                  MulImportDataMappingRule childRule,
                                  ReadRowHolder curRowHolder,
                                  Map<String, Map<String, MulImportConvertData>> contactMap) {
        Integer rowIndex = curRowHolder.getRowIndex();
        EntityType entityType = childRule.getEntityType();
        Integer parentContactFieldCol = childRule.getParentContactFieldCol();
        String parentContactValue = row.get(parentContactFieldCol);

        Integer contactFieldCol = childRule.getContactFieldCol();
        String nextContactVal = row.get(contactFieldCol);
        String uniqueResultKey = childRule.getCurrentUniqueEntityKey();
        // The row is recorded with its own and its parent's contact value, which
        // recordSubEntityFailed and recodeParentFail use to find linked rows.
        getEntityImportResult(mulImportContext, uniqueResultKey).getCovertRows().add(
                new MulCovertRow(rowIndex, nextContactVal,
                        parentContactValue, true));
        MulImportConvertData mainConvertData = null;
        try {
            // A parent with a failed row for this contact value fails this row at once, with the
            // shared-bill message.
            if (this.isParentFail(childRule, parentContactValue)) {
                getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
                getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex,
                        ResManager.loadKDString("因同一张单据的其他数据导入失败，导致该数据导入失败，请前往其他页签检查并修改数据。",
                                "MulImportConvertService_4", BOS_IMPORT));
                return;
            }

            // Null means no bill was found for the parent contact value; the row is left as
            // logged, without an error.
            mainConvertData = getMainConvertData(childRule, entityType, parentContactValue, contactMap, nextContactVal);
            if (mainConvertData == null) {
                //找不到父页签数据，不处理子页签
                return;
            }

            // The collection is fetched from the bill by entity type and parent contact value, so
            // subentry rows land under the matching entry row.
            DynamicObjectCollection entryCollection = mainConvertData.getEntryCollection(entityType, parentContactValue);
            // Picks a new or an existing entry row according to the rule's import type; null means
            // an error has been recorded.
            DynamicObject entryRowData = addOrUpdateEntryCollection(rowIndex, row, entryCollection, childRule);
            if (entryRowData == null) {
                getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
                mainConvertData.setSuccess(false);
                return;
            }
            // A field failure on an entry row fails the whole bill it belongs to.
            boolean success = this.setValue(curRowHolder, row, childRule, entryRowData, mainConvertData);
            if (!success) {
                getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
                mainConvertData.setSuccess(false);
                return;
            }
            // Entry rows with a contact column are also registered on the bill, so their subentry
            // rows can find this entry row.
            if (isContactSubEntry(entityType, contactFieldCol)) {
                mainConvertData.addEntryData(new MulImportConvertData(entityType.getName(),
                        row.get(contactFieldCol), entryRowData, rowIndex));
            }
        } catch (Exception e) {
            // Any exception fails the row with its message and, when the bill was already found,
            // the bill.
            log.error("kd.bos.mulimport.resolve.service.MulImportConvertService.convertEntryData", e);
            getEntityImportResult(mulImportContext, uniqueResultKey).setFailedRow(rowIndex);
            getEntityImportResult(mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, e.getMessage());
            if (mainConvertData != null) {
                mainConvertData.setSuccess(false);
            }
        }
    }

    /**
     * 关联父数据不存在，则其所有子行导入失败
     *
     * @param parentContactValue
     * @param contactRules
     */
    private void recordSubEntityFailed(String parentContactValue, List<MulImportDataMappingRule> contactRules){
        // For each child rule, every row whose parent contact value matches is marked failed.
        for(MulImportDataMappingRule contactRule : contactRules){
            MulEntityImportResult contactResult = getEntityImportResult(mulImportContext, contactRule.getCurrentUniqueEntityKey());
            List<MulCovertRow> contactRows = contactResult.getCovertRowsByParentContactVal(parentContactValue);

            // Rows already in the failed index keep their own error and are not walked further
            // down.
            List<Integer> failedRowIndex = contactResult.getFailedRowsIndex();
            for (MulCovertRow contactRow : contactRows) {
                contactRow.setSuccess(false);
                // Skipping these rows also skips the recursion below them.
                if (failedRowIndex.contains(contactRow.getRowIndex())) {
                    continue;
                }
                contactResult.recodeErrorInfo(contactRow.getRowIndex(),
                        ResManager.loadKDString("因同一张单据的其他数据导入失败，导致该数据导入失败，请前往其他页签检查并修改数据。",
                                "MulImportConvertService_4", BOS_IMPORT));
                // The row's own contact value leads one level down, e.g. a failed head value fails
                // its entries, then their subentries.
                if (contactRow.getNextContactVal() != null) {
                    List<MulImportDataMappingRule> subRules = contactRule.getContactRules();
                    recordSubEntityFailed(contactRow.getNextContactVal(), subRules);
                }
            }
        }
    }

    private boolean isParentFail(MulImportDataMappingRule rule, String parentContactValue) {
        String parentUniqueResultKey = rule.getParentUniqueEntityKey();
        //上级页签导入失败
        List<MulCovertRow> parentFailedRows = getEntityImportResult(mulImportContext, parentUniqueResultKey).getFailedRowsByContactVal(parentContactValue);
        // True when the parent level has any failed row with this contact value.
        if (CollectionUtils.isNotEmpty(parentFailedRows)) {
            return true;
        }
        return false;
    }

    /**
     * 子实体中的子页签
     *
     * @param entityType
     * @param contactFieldCol
     * @return
     */
    private boolean isContactSubEntry(EntityType entityType, Integer contactFieldCol) {
        // True for an entry (not a subentry) with a contact column, i.e. an entry that subentry
        // rows can link to.
        return !(entityType instanceof SubEntryType) && contactFieldCol != null && contactFieldCol >= 0;
    }

    /**
     * 生成主实体数据
     *
     * @param rowIndex
     * @param row
     * @param dataEntityType
     * @param rule
     * @return
     */
    private DynamicObject genMainDataEntity(Integer rowIndex, Map<Integer, String> row,
                                            EntityType dataEntityType, MulImportDataMappingRule rule) {
        // Import types other than the three handled below leave the result null, which the caller
        // treats as a failed row.
        MulEntityImportResult importResult = getEntityImportResult(this.mulImportContext, rule.getCurrentUniqueEntityKey());
        MulImportTypeEnum importType = rule.getImportType();
        DynamicObject entityRowData = null;
        // New import always starts from a clone of the blank packet.
        if (importType == MulImportTypeEnum.NEW_IMPORT) {
            entityRowData = this.getNewDataEntity(dataEntityType.getName());
        }
        // An update import fails the row if a failure was already recorded for it; otherwise the
        // existing data is looked up.
        if (importType == MulImportTypeEnum.UPDATE_IMPORT) {
            if (this.isUpdateImportFail(rowIndex, importResult)) {
                return null;
            }
            //根据dym查找数据
            entityRowData = this.findSourceData(rowIndex, row, rule, importType);
        }

        // New-update uses the same lookup, which returns a new packet when nothing matches.
        if (importType == MulImportTypeEnum.NEW_UPDATE_IMPORT) {
            if (this.isUpdateImportFail(rowIndex, importResult)) {
                return null;
            }
            //根据dym查找数据
            entityRowData = this.findSourceData(rowIndex, row, rule, importType);
        }
        return entityRowData;
    }

    /**
     * Moves a failure recorded earlier for this row into the row's error info and reports that the
     * row failed.
     */
    private boolean isUpdateImportFail(Integer rowIndex, MulEntityImportResult importResult) {
        Map<Integer, String> updateImportFailRow = importResult.getUpdateImportFailRow();
        if (updateImportFailRow.containsKey(rowIndex)) {
            importResult.recodeErrorInfo(rowIndex, updateImportFailRow.get(rowIndex));
            return true;
        }
        return false;
    }

    /**
     * Creates the blank packet once per entity number and returns a clone each call.
     */
    private DynamicObject getNewDataEntity(String entityNumber) {
        DynamicObject newDataEntity = blankDataEntity.get(entityNumber);
        if (newDataEntity == null) {
            newDataEntity = BusinessDataServiceHelper
                    .newDynamicObject(entityNumber, true, OperateOption.create());
            blankDataEntity.put(entityNumber, newDataEntity);
        }

        // The first CreateDateProp of the template is set to the current time before cloning, so
        // each call's clone is made after its own date is written.
        for (IDataEntityProperty property : newDataEntity.getDataEntityType().getProperties()) {
            if (property instanceof CreateDateProp) {
                property.setValue(newDataEntity, new Date());
                break;
            }
        }

        return (DynamicObject) OrmUtils.clone(newDataEntity, false, true);
    }

    /**
     * Chooses the entry row to fill: new import appends, update import must match exactly one
     * existing row, and any other type (new-update) matches one row or appends when none match.
     */
    private DynamicObject addOrUpdateEntryCollection(Integer rowIndex,
                                                     Map<Integer, String> row,
                                                     DynamicObjectCollection entryCollection,
                                                     MulImportDataMappingRule childRule) {
        DynamicObject entryRowData;
        MulEntityImportResult importResult = getEntityImportResult(this.mulImportContext, childRule.getCurrentUniqueEntityKey());
        String uniqueResultKey = childRule.getCurrentUniqueEntityKey();
        if (childRule.getImportType() == MulImportTypeEnum.NEW_IMPORT) {
            entryRowData = new DynamicObject(entryCollection.getDynamicObjectType());
            // seq continues the collection, e.g. a collection with 2 rows gives the new row seq 3.
            entryRowData.set("seq", entryCollection.size() + 1);
            entryCollection.add(entryRowData);
            return entryRowData;
        }
        if (childRule.getImportType() == MulImportTypeEnum.UPDATE_IMPORT) {
            if (this.isUpdateImportFail(rowIndex, importResult)) {
                return null;
            }
            // Null means the Excel search key is missing; an empty list means no existing row
            // matched.
            List<DynamicObject> dymList = this.getUpdateEntryRowData(rowIndex, row, entryCollection, childRule);
            if (dymList == null) {
                getEntityImportResult(mulImportContext, uniqueResultKey).
                        recodeErrorInfo(rowIndex, ResManager.loadKDString("请在excel中填写“数据替换规则的唯一值”。", "MulImportConvertService_10", BOS_IMPORT));
                return null;
            }
            if (dymList.size() == 0) {
                getEntityImportResult(mulImportContext, uniqueResultKey).
                        recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则没有匹配到数据。", "MulImportConvertService_5", BOS_IMPORT));
                return null;
            }
            if (dymList.size() > 1) {
                getEntityImportResult(mulImportContext, uniqueResultKey).
                        recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则匹配到了多条数据。", "MulImportConvertService_6", BOS_IMPORT));
                return null;
            }
            return dymList.get(0);
        }

        // This branch handles every import type other than NEW_IMPORT and UPDATE_IMPORT.
        if (this.isUpdateImportFail(rowIndex, importResult)) {
            return null;
        }
        List<DynamicObject> dymList = this.getUpdateEntryRowData(rowIndex, row, entryCollection, childRule);
        if (dymList == null) {
            getEntityImportResult(mulImportContext, uniqueResultKey).
                    recodeErrorInfo(rowIndex, ResManager.loadKDString("请在excel中填写“数据替换规则的唯一值”。", "MulImportConvertService_10", BOS_IMPORT));
            return null;
        }
        if (dymList.size() > 1) {
            getEntityImportResult(mulImportContext, uniqueResultKey).
                    recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则匹配到了多条数据。", "MulImportConvertService_6", BOS_IMPORT));
            return null;
        }
        // No match in new-update mode appends a new row; seq is not set here.
        if (dymList.size() == 0) {
            entryRowData = new DynamicObject(entryCollection.getDynamicObjectType());
            entryCollection.add(entryRowData);
            return entryRowData;
        }
        return dymList.get(0);
    }

    /**
     * Returns the existing entry rows whose value at the rule's query key equals the row's search
     * key after conversion.
     */
    private List<DynamicObject> getUpdateEntryRowData(Integer rowIndex, Map<Integer, String> row,
                                                      DynamicObjectCollection entryCollection,
                                                      MulImportDataMappingRule rule) {
        //查找目标
        MulEntityImportResult importResult = getEntityImportResult(this.mulImportContext, rule.getCurrentUniqueEntityKey());
        String queryKey = MulImportConvertUtils.getQueryKey(rule, row);
        List<DynamicObject> dymList = new ArrayList<>();
        // When no row in the collection has a value under the key, the loop never reads the Excel
        // value, so an empty list comes back even if the search key is missing.
        for (DynamicObject entryDym : entryCollection) {
            Object sourceValue = entryDym.get(queryKey);
            if (ObjectUtils.isEmpty(sourceValue)) {
                continue;
            }
            String sourceValueCovert = MulImportConvertUtils.covertSourceValue(sourceValue);
            String excelValueCovert = MulImportConvertUtils.covertCellToSearchKey(importResult, rowIndex, row, rule);
            // A missing search key ends the search with null, which callers turn into the "fill in
            // the unique value" error.
            if (excelValueCovert == null) {
                return null;
            }
            // Both sides are compared as strings after conversion, so differing types of the same
            // value can still match.
            if (StringUtils.equals(excelValueCovert, sourceValueCovert)) {
                dymList.add(entryDym);
            }
        }
        return dymList;
    }

    /**
     * Writes every mapped cell into the data packet, then reports success only if the row has no
     * error at all in its result.
     */
    private boolean setValue(ReadRowHolder curRowHolder,
                             Map<Integer, String> row,
                             MulImportDataMappingRule rule,
                             DynamicObject entityRowData,
                             MulImportConvertData curConvertData) {
        Integer rowIndex = curRowHolder.getRowIndex();
        BidiMap<Integer, MulImportPropColMapping> excelCol2PropInfoMap = rule.getExcelCol2PropInfoMap();
        EntityType entityType = rule.getEntityType();
        String uniqueResultKey = rule.getCurrentUniqueEntityKey();
        Map<Integer, Cell> cellMap = curRowHolder.getCellMap();
        List<MulImportPropColMapping> propColMappings = new ArrayList<>(excelCol2PropInfoMap.values());
        // Properties are converted in the order of their convert sequence, since one converted
        // value can be needed by a later one.
        propColMappings.sort(Comparator.comparingInt(o-> o.getConvertSeq().getSeq()));
        for (MulImportPropColMapping propColMapping : propColMappings) {
            Integer cellIndex = propColMapping.getExcelColIndex();
            String cellData = row.get(cellIndex);

            // Blank cells leave the property unchanged.
            if (StringUtils.isBlank(cellData)) {
                continue;
            }
            IDataEntityProperty property = entityType.findProperty(propColMapping.getPropNumber());
            if (property == null) {
                continue;
            }
            // A base-data property can be mapped from several columns; only the column chosen by
            // getBaseDataPropConvertIndex converts, the others are skipped.
            if (property instanceof BasedataProp ||
                    property instanceof MulBasedataProp) {
                Integer convertCol = MulImportConvertUtils.getBaseDataPropConvertIndex(rule, property, row,  true);
                if (convertCol != null && !convertCol.equals(cellIndex)) {
                    continue;
                }
            }

            // A converter is made per property and cell; it gets the row, rule, bill data and raw
            // cell data before setting the value.
            MulImportPropConvert propConvert = MulImportPropConvertFactory.newInstance(property, this.mulImportContext);
            propConvert.init(curRowHolder, rule, curConvertData, propColMapping, (ReadCellData) cellMap.get(cellIndex));
            // A conversion exception is recorded with the field name and does not stop the other
            // fields.
            try {
                propConvert.setValue(entityRowData, cellData);
            } catch (Exception e) {
                log.error("kd.bos.mulimport.resolve.service.MulImportConvertService.setValue", e);
                getEntityImportResult(this.mulImportContext, uniqueResultKey).recodeErrorInfo(rowIndex, String.format(
                        ResManager.loadKDString("%1$s字段，数据转换失败：%2$s", "MulImportStepPlugin_31", BOS_IMPORT),
                        property.getDisplayName().getLocaleValue(), e.getMessage()));
            }
        }
        Map<Integer, List<String>> rowErrorInfo = getEntityImportResult(this.mulImportContext,
                uniqueResultKey).getRowErrorInfos();
        // Errors recorded by converters, or earlier for the same row index, also make the result
        // false.
        return CollectionUtils.isEmpty(rowErrorInfo.get(rowIndex));
    }

    /**
     * Finds the bill that a child row belongs to, using the parent level's map in contactMap.
     */
    private MulImportConvertData getMainConvertData(MulImportDataMappingRule childRule,
                                                    EntityType entityType, String parentContactValue,
                                                    Map<String, Map<String, MulImportConvertData>> contactMap,
                                                    String nextContactVal) {
        String currentUniqueEntityKey = childRule.getCurrentUniqueEntityKey();
        final String parentUniqueEntityKey = childRule.getParentUniqueEntityKey();
        Map<String, MulImportConvertData> convertDataMap = contactMap.get(parentUniqueEntityKey);
        // The SubEntryType check comes first, so a subentry never takes the EntryType branch; a
        // subentry's parent map is the entry map filled below.
        if (entityType instanceof SubEntryType) {
            // 这里不需要进行合并操作
            MulImportConvertData mulImportConvertData = convertDataMap.get(parentContactValue);
            if (mulImportConvertData == null) {
                return null;
            }
            return mulImportConvertData;
        }

        if (entityType instanceof EntryType) {
            MulImportConvertData mulImportConvertData = convertDataMap.get(parentContactValue);
            if (mulImportConvertData == null) {
                return null;
            }

            // The entry's contact value is mapped to the same bill, so subentry rows reach it
            // through this entry's unique key.
            contactMap.putIfAbsent(currentUniqueEntityKey, new HashMap<>());
            Map<String, MulImportConvertData> entryConvertDataMap = contactMap.get(currentUniqueEntityKey);
            entryConvertDataMap.put(nextContactVal, mulImportConvertData);
            return mulImportConvertData;
        }
        // Entity types that are neither entries nor subentries get no bill.
        return null;
    }

    /**
     * 查找更新数据
     *
     * @param rowIndex
     * @param row
     * @param rule
     * @param importType
     * @return
     */
    private DynamicObject findSourceData(Integer rowIndex,
                                         Map<Integer, String> row,
                                         MulImportDataMappingRule rule,
                                         MulImportTypeEnum importType) {

        // Looks up the existing data for an update row among data collected for this rule
        // beforehand.
        MulEntityImportResult importResult = getEntityImportResult(this.mulImportContext, rule.getCurrentUniqueEntityKey());
        String uniqueResultKey = rule.getCurrentUniqueEntityKey();
        String currentUniqueEntityKey = rule.getCurrentUniqueEntityKey();
        // The search key is built from the row's cells; null means the unique value is missing
        // from the sheet.
        String excelValueCovert = MulImportConvertUtils.covertCellToSearchKey(importResult, rowIndex, row, rule);
        if (excelValueCovert == null) {

            getEntityImportResult(mulImportContext, currentUniqueEntityKey).
                    recodeErrorInfo(rowIndex, ResManager.loadKDString("请在excel中填写“数据替换规则的唯一值”。", "MulImportConvertService_10", BOS_IMPORT));
            return null;
        }

        // The collected data is keyed first by unique entity key, then by "queryKey=value".
        Map<String, List<DynamicObject>> collectedUpdateData =
                mulImportContext.getCollectedUpdateData().get(uniqueResultKey);
        // Without collected data, update import fails the row and new-update import creates a new
        // packet.
        if (collectedUpdateData == null) {
            if (importType == MulImportTypeEnum.UPDATE_IMPORT) {
                log.debug("find collectedUpdateData fail." + mulImportContext.getCollectedUpdateData().toString());
                getEntityImportResult(mulImportContext, uniqueResultKey).
                        recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则没有匹配到数据。", "MulImportConvertService_5", BOS_IMPORT));
                return null;
            }
            return getNewDataEntity(rule.getEntityType().getName());
        }

        // E.g. query key "number" and search key "A001" look up the entry "number=A001".
        List<DynamicObject> updateData = collectedUpdateData.get(MulImportConvertUtils.getQueryKey(rule, row) + "=" + excelValueCovert);
        if (CollectionUtils.isEmpty(updateData)) {
            if (importType == MulImportTypeEnum.UPDATE_IMPORT) {

                getEntityImportResult(mulImportContext, uniqueResultKey).
                        recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则没有匹配到数据。", "MulImportConvertService_5", BOS_IMPORT));
                return null;
            }
            return getNewDataEntity(rule.getEntityType().getName());
        }

        // More than one match is an error for both update and new-update import.
        if (updateData.size() > 1) {
            getEntityImportResult(mulImportContext, uniqueResultKey).
                    recodeErrorInfo(rowIndex, ResManager.loadKDString("根据数据替换规则匹配到了多条数据。", "MulImportConvertService_6", BOS_IMPORT));
            return null;
        }
        return updateData.get(0);
    }

    /**
     * Creates or fills the result object of every rule, keyed by unique entity key.
     */
    private void initEntityResultInfo() {
        List<MulImportDataMappingRule> dataMappingRuleList = mulImportContext.getMulImportDataMappingRuleList();
        for (MulImportDataMappingRule rule : dataMappingRuleList) {
            String dataSheetName = rule.getDataSheetName();
            String entityName = rule.getEntityType().getDisplayName().getLocaleValue();

            // computeIfAbsent lets rules with the same unique key share one result; the last
            // rule's name, sheet and type are kept.
            MulEntityImportResult entityResultInfo = mulImportContext.getEntityImportResult().computeIfAbsent(rule.getCurrentUniqueEntityKey(), c -> new MulEntityImportResult());
            entityResultInfo.setEntityName(entityName);
            entityResultInfo.setDataSheetName(dataSheetName);
            entityResultInfo.setEntityType(rule.getEntityType());
        }
    }

}
