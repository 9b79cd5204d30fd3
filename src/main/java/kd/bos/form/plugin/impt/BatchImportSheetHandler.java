/*
 * Turns the rows of one Excel sheet, fed in order through handleRow, into ImportBillData objects
 * placed on the import context's queue for this url. Row 0 must name the entity as "text # key",
 * and that key must match the main entity type. Row 2 picks the layout: the new one has names on
 * row 2, field types on row 3 and data from row 4, while the old one has field IDs on row 2 and
 * data from row 3. Each non-entry row starts a new bill and flushes the previous one, and entry
 * rows can split a long bill into several batches that share one dataIndex and repeat its header
 * fields. endDocument flushes the last bill and marks parsing of the url complete, while batches
 * with mapping errors are counted as failures instead of being queued.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;

import org.xml.sax.SAXException;

/**
 * 导入Excel中的Sheet数据处理类(单据导入) <br/>
 * 数据解析结构： excel数据 => data => ImportBillData
 */
public class BatchImportSheetHandler extends SheetHandler {
    private static final String BOS_IMPORT = "bos-import";
    private final String url;
    private final ImportContext ctx;
    private final MainEntityType mainEntityType;
    private final LinkedBlockingQueue<ImportBillData> dataQueue;
    private final ImportLogger logger;

    /**
     * Row 2 cells keyed by column index, used to build the field mapping.
     */
    private Map<Integer, String> nameRow;

    private ImportEntityMapping entityMapping;
    private JSONObject data;

    /**
     * Index of the bill being built; it grows only when a new bill starts, so every entry batch of
     * one bill carries the same index.
     */
    private int dataIndex = 0;
    /**
     * Row number of the current bill's first row, while startEntryRowNum marks the first row of
     * the current batch; the two differ only after addNewEntryBatch splits a bill.
     */
    private int startRowNum = 0;
    private int startEntryRowNum = 0;
    /**
     * Set when push reports errors for any row of the current batch; a flagged batch is counted as
     * a failure in the logger instead of being queued, and the flag resets at the next flush.
     */
    private boolean errorData = false;
    private boolean isNewFormat = true;
    /**
     * True when row 0 column 0 is empty and the entity name was read from column 1; row 2 then
     * also reads its marker from column 1.
     */
    private boolean hasErrorCol;

    @Override
    public Map<String, Object> getOption() {
        return option;
    }

    private Map<String, Object> option = new HashMap<>();
    private HeartBeat heartbeat;
    /**
     * Row number at which progress was last reported to the context.
     */
    private int handledProgressIndex;

    /**
     * 当前行数据
     */
    private ParsedRow currentRow;
    /**
     * Cleared when a bill's header row is empty, so the rows that follow are not pushed until the
     * next non-empty header row.
     */
    private boolean isValidRow = true;
    /**
     * 记录单据数据idx中有哪些空数据
     */
    private final Map<Integer, Integer> emptyRowsInBillData = new HashMap<>(8);


  public ParsedRow getCurrentRow() {
    return currentRow;
  }
  public void setCurrentRow(ParsedRow currentRow) {
    this.currentRow = currentRow;
  }

  public int getHandledProgressIndex() {
    return handledProgressIndex;
  }

  public void setHandledProgressIndex(int handledProgressIndex) {
    this.handledProgressIndex = handledProgressIndex;
  }

  @Deprecated
    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url) {
        this.ctx = ctx;
        this.url = url;
        this.mainEntityType = mainEntityType;
        // Queue and logger both come from the context keyed by this handler's url; addBillData
        // fills that queue.
        this.dataQueue = ctx.getDataQueue(url);
        this.logger = ctx.getLogger(url);
    }

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, HeartBeat heartbeat) {
        this(ctx, mainEntityType, url);
        this.heartbeat = heartbeat;
    }

    public BatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, Map<String, Object> option, HeartBeat heartbeat) {
        this(ctx, mainEntityType, url);
        this.option = option;
        this.heartbeat = heartbeat;
        setReadOriginalNum(ctx.getReadOriginalNum());
    }

    /**
     * 逐行处理excel数据，但总分录行数大于阈值时，会按照阈值切分多个data
     *
     * @param row 行解析对象
     */
    @Override
    public void handleRow(ParsedRow row) {
        if (heartbeat != null) {
            heartbeat.refresh();
        }
        int currRowNum = row.getRowNum();
        logger.setRowIndex(currRowNum);
        if (0 == currRowNum) {
            // The row-count limit is checked once, on the first row.
            ctx.getImportMonitor().checkImportMonitorRowLimit(getRowCount());
        }
        // Row numbers are zero-based, so the monitor log shows currRowNum + 1.
        ctx.getImportMonitor().addImportLog(ResManager.loadKDString("逐行解析excel数据", "BatchImportSheetHandler_3", BOS_IMPORT),
                String.format(ResManager.loadKDString("当前行号为 ： %1$s，内容为 ： %2$s", "BatchImportSheetHandler_4", BOS_IMPORT),
                        (currRowNum + 1), ctx.getImportMonitor().safeToJsonStrng(row.getData())));

        if (0 == currRowNum) {
            // 获取单据实体名称
            logger.setLastRowIndex(getRowCount());

            if (row.isEmpty()) {
                return;
            }
            String entityName = row.get(0);
            if (StringUtils.isEmpty(entityName)) {
                entityName = row.get(1);
                hasErrorCol = true;
            }
            // 用于校验数据模版和单据是否匹配
            if (entityName == null || !entityName.contains(" # ") || !mainEntityType.getName().equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
                // The queued bill covers row 0 and carries the data field, which only
                // addNewBillData assigns, and the url is flagged resolved before the exception
                // leaves handleRow.
                addBillData(new ImportBillData(data, startRowNum, currRowNum));
                ctx.setResolveComplete(url); // 标识对应的excel解析完成，提供给插件判断
                throw new KDBizException(
                        String.format(ResManager.loadKDString("数据模板与单据不匹配，导致导入失败。数据：%s", "BatchImportSheetHandler_0", BOS_IMPORT),
                                entityName));
            }
        }
        if (2 == currRowNum) {
            // 第三行，中文名称：字段标识 ： 字段名称 (根据新的模板结构提供的数据)
            nameRow = row.getData();
            // A " # " in the first name cell means the old layout with field IDs; otherwise the
            // row holds display names and the new layout applies.
            isNewFormat = !nameRow.get(hasErrorCol ? 1 : 0).contains(" # ");
            ctx.setNewFormat(isNewFormat);
        }
        if (currRowNum >= 2) {
            if (isNewFormat) {
                buildBill(row);
            } else {
                buildBillOld(row);
            }
        }

        // Progress is pushed once at least 1000 rows have passed since the last report, so at rows
        // 1000, 2000 and so on.
        if (currRowNum - handledProgressIndex >= 1000) {
            ctx.feedbackProgress(0, logger, null);
            handledProgressIndex = currRowNum;
        }
    }

    /**
     * 处理数据
     *
     * @param row 行解析对象
     */
    private void buildBill(ParsedRow row) {
        int currRowNum = row.getRowNum();
        // 第四行，字段类型
        if (3 == currRowNum) {
            // The mapping needs both the names from row 2 and the types from row 3, so no data row
            // can be pushed before this row is seen.
            entityMapping = ImportEntityMapping.create(mainEntityType, nameRow, row.getData(), option);
        }
        // 第五行，导入数据
        else if (currRowNum > 3) {
            try {
                // A row that isEntryRow rejects opens a new bill; an empty header clears
                // isValidRow, which blocks every following row until a valid header appears.
                if (!entityMapping.isEntryRow(currentRow, row)) {
                    if (!addNewBillData(row)) {
                        isValidRow = false;
                        return;
                    }
                    isValidRow = true;
                } else {
                    // With a batch size of 500 and a batch started at row 4, the entry row 504
                    // gives 500 and closes rows 4 to 503 as one batch.
                    if (ctx.isBatchByEntry()
                            && (currRowNum - startEntryRowNum >= ctx.getBatchEntryRowSize())
                            && !addNewEntryBatch(row)) {
                        return;
                    }
                }
                if (row.isEmpty()) {
                    // Empty rows are counted against the current dataIndex before the validity
                    // check, and the count is sent with the bill when it is flushed.
                    Integer emptyRowNum = emptyRowsInBillData.getOrDefault(dataIndex, 0);
                    emptyRowsInBillData.put(dataIndex, emptyRowNum + 1);
                }
                if (!isValidRow) {
                    return;
                }

                // push fills data from the row and also receives the previous row; a throwaway
                // object is used when no bill has started, and all errors are joined with
                // full-width semicolons into one log line for this row.
                List<String> errMsg = entityMapping.push(currentRow, row, data == null ? new JSONObject() : data);
                if (!errMsg.isEmpty()) {
                    errorData = true;
                    logger.log(currRowNum, String.join("；", errMsg) + "；");
                }
            } finally {
                // 在某行出错时，currentRow的赋值也要继续
                currentRow = row;
            }
        }
    }

    /**
     * Old-layout counterpart of buildBill: row 2 carries field IDs, data starts at row 3, and
     * there is no empty-header skipping or empty-row counting.
     */
    private void buildBillOld(ParsedRow row) {
        int currRowNum = row.getRowNum();

        // 第三行，字段ID
        if (2 == currRowNum) {
            nameRow = row.getData();
            entityMapping = ImportEntityMapping.create(mainEntityType, nameRow);
        }
        // 第四行，导入数据
        else if (currRowNum > 2) {
            try {
                if (!entityMapping.isEntryRow(currentRow, row)) {
                    // An empty header row is dropped here, but later entry rows are still pushed
                    // into the previous bill's data.
                    if (!addNewBillData(row)) {
                        return;
                    }
                } else {
                    if (ctx.isBatchByEntry()
                            && (currRowNum - startEntryRowNum >= ctx.getBatchEntryRowSize())
                            && !addNewEntryBatch(row)) {
                        return;
                    }
                }

                List<String> errMsg = entityMapping.push(currentRow, row, data == null ? new JSONObject() : data);
                if (!errMsg.isEmpty()) {
                    errorData = true;
                    logger.log(currRowNum, String.join("；", errMsg) + "；");
                }
            } finally {
                // 在某行出错时，currentRow的赋值也要继续
                currentRow = row;
            }
        }
    }

    /**
     * 添加新单据数据
     *
     * @param row 行解析对象
     * @return true：成功；false：跳过
     */
    private boolean addNewBillData(ParsedRow row) {
        int currRowNum = row.getRowNum();
        // A row that isEntityEmpty reports as empty does not start a bill and leaves the current
        // one open.
        if (entityMapping.isEntityEmpty(row.getData())) {
            return false;
        }

        if (data != null) {
            // 正在创建新数据，处理上一条
            if (errorData) {
                logger.fail().tick();
            } else {
                // Example: a bill that began at row 10 and was split at row 60, then closed by a
                // new header at row 75, is queued as rows 60 to 74 with start offset 50.
                ImportBillData billData = new ImportBillData(data, startEntryRowNum, currRowNum - 1, entityMapping);
                billData.setDataIndex(dataIndex);
                billData.setStartRowIndex(startEntryRowNum - startRowNum);
                // 设置空数据行数
                billData.setEmptyRowNum(emptyRowsInBillData.getOrDefault(dataIndex, 0));
                addBillData(billData);
            }
            errorData = false;
            // dataIndex moves only here, after the previous bill has been flushed or failed; the
            // first bill keeps index 0.
            dataIndex++;
        }
        data = new JSONObject();
        startRowNum = currRowNum;
        // Both starts reset, since a new bill is also a new batch.
        startEntryRowNum = currRowNum;

        return true;
    }

    /**
     * Closes the current batch without advancing dataIndex, so the next batch belongs to the same
     * bill; no empty-row count is set, and the result is always true.
     */
    private boolean addNewEntryBatch(ParsedRow row) {
        int currRowNum = row.getRowNum();
        JSONObject lastData = data;
        if (data != null) {
            // 正在创建新数据，下一条的数据就跟着这条传过去作为头部
            if (errorData) {
                logger.fail().tick();
            } else {
                ImportBillData billData = new ImportBillData(data, startEntryRowNum, currRowNum - 1, entityMapping);
                billData.setDataIndex(dataIndex);
                billData.setStartRowIndex(startEntryRowNum - startRowNum);
                addBillData(billData);
            }
            errorData = false;
        }
        data = new JSONObject();
        if (lastData != null) {
            // Only non-array values are copied, so the next batch repeats the header fields while
            // its entry collections start empty; the copy happens even when the closed batch
            // failed.
            for (Map.Entry<String, Object> fieldItem : lastData.entrySet()) {
                if (!(fieldItem.getValue() instanceof JSONArray)) {
                    data.put(fieldItem.getKey(), fieldItem.getValue());
                }
            }
        }
        // startRowNum is kept, so later batches report their offset from the bill's first row.
        startEntryRowNum = currRowNum;

        return true;
    }

    private void addBillData(ImportBillData data) {
        try {
            // offer blocks up to ten minutes for space in the queue; on timeout the import stops
            // with an error.
            if (!this.dataQueue.offer(data, 10, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.loadKDString("导入过程中数据长时间无法保存，请查看日志或检查%1$s插件。", "BatchImportSheetHandler_6", BOS_IMPORT));
            }
        } catch (Throwable e) {
            // The catch also sees the timeout exception and keeps its message; any other failure,
            // such as an interrupt during the wait, becomes a generic parsing error.
            throw new KDBizException(e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("解析线程异常。", "BatchImportSheetHandler_2", BOS_IMPORT));
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // The build methods set currentRow only on data rows, so this is false for a sheet that
        // ended before its first data row.
        setInterrupt(this.currentRow != null);

        if (this.currentRow != null) {
            int currRowNum = this.currentRow.getRowNum();
            ImportBillData lastBillData;
            if (errorData) {
                // 存在错误数据不填充，但是因为要跳过一定待导入数据不能直接return
                logger.fail().tick();
                // The failed bill is still queued, as an empty object spanning the bill's full row
                // range.
                lastBillData = new ImportBillData(new JSONObject(), startRowNum, currRowNum);
            } else {
                lastBillData = new ImportBillData(data, startEntryRowNum, currRowNum, entityMapping);
            }
            // 提交数据，通知线程
            lastBillData.setDataIndex(dataIndex);
            lastBillData.setStartRowIndex(startEntryRowNum - startRowNum);
            // dataIndex was not advanced for this bill, so it pairs with the empty-row count
            // gathered for it.
            lastBillData.setEmptyRowNum(emptyRowsInBillData.getOrDefault(dataIndex, 0));
            addBillData(lastBillData);
        }

        // The url is flagged even when no data row was seen.
        ctx.setResolveComplete(url); // 标识对应的excel解析完成，通知线程

        // 刷新一下总进度
        ctx.feedbackProgress(0, logger, null);
    }
}
