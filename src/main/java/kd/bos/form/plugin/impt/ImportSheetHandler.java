/*
 * SAX sheet handler that turns an import sheet, row by row, into bill data packages and offers
 * them to a bounded queue. Row 0 must name the config's entity type. Row 2 holds the field names
 * and decides between the new and old layout, and buildBill or buildBillOld then group the rows
 * into bills. A row whose main entity is non-empty starts a new bill and queues the previous one.
 * The per-URL logger in conf tracks row index, errors and failed bills. endDocument queues the
 * last bill, marks the URL complete and adds an empty wake-up entry.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.xml.sax.SAXException;

/**
 * Excel解析器
 */
public class ImportSheetHandler extends SheetHandler {

    private static final Log log = LogFactory.getLog(ExcelReader.class);

    private static final String BOS_IMPORT = "bos-import";

    // 导入配置
    private final ImportConfig conf;

    // Excel路径
    private final String url;

    // 接收解析后的数据
    private final LinkedBlockingQueue<ImportBillData> dataQueue;

    // 字段/分录说明行
    private Map<Integer, String> nameRow;

    // 分录映射对象
    private ImportEntityMapping entityMapping;

    // 是否为新格式
    private boolean isNewFormat = true;

    // 是否有第二版错误列
    private boolean hasErrorCol;

    // 当前单据起始行、前一进度起始行
    private int startRowNum = 0, lastStartRowNum = 0;

    // 当前单据是否错误数据
    private boolean errorData = false;

    // 每一条单据的data对象
    private JSONObject data;

    /**
     * The last row handed to this handler; endDocument treats null as "no rows were read" and then
     * queues nothing.
     */
    private ParsedRow currentRow;

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    /**
     * conf.getUrlLoggers() must already hold a logger for path, because every row looks it up by
     * this URL.
     */
    public ImportSheetHandler(ImportConfig conf, String path,
        LinkedBlockingQueue<ImportBillData> linkedBlockingQueue) {
        this.conf = conf;
        this.url = path;
        this.dataQueue = linkedBlockingQueue;
    }

    @Override
    public void handleRow(ParsedRow row) {
        currentRow = row;
        int currRowNum = row.getRowNum();
        conf.getUrlLoggers().get(url).setRowIndex(currRowNum);
        // Row 0 sets the logger's last index to the sheet's row count. If the row is empty it
        // returns early, which also skips the template check, and hasErrorCol stays false.
        if (currRowNum == 0) {
            conf.getUrlLoggers().get(url).setLastRowIndex(getRowCount());
            if (row.isEmpty()) {
                log.error(conf.getPageId() + "...莫名其妙读到的数据为空...先跳过");
                return;
            }
            String entityName = row.get(0);
            // An empty first cell means the sheet carries an error column, so the entity name is
            // read from column 1 and later column lookups shift by one.
            if (StringUtils.isEmpty(entityName)) {
                entityName = row.get(1);
                hasErrorCol = true;
            }
            // 模板与单据不匹配时结束解析并报错
            if (entityName == null || !entityName.contains(" # ")
                || !conf.getEntityType().getName().equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
                addBillData(new ImportBillData(data, startRowNum, currRowNum));
                conf.setComplete(url);
                throw new KDBizException(String.format(ResManager.loadKDString("数据模板与单据不匹配，导致导入失败。数据：%s","ImportSheetHandler_0",BOS_IMPORT,new Object[0]),
                    entityName));
            }
        }
        if (currRowNum == 2) {
            nameRow = row.getData();
            // New format is detected when the first field-name cell has no " # "; old-format
            // sheets write the name and key together in one cell.
            isNewFormat = !nameRow.get(hasErrorCol ? 1 : 0).contains(" # ");
            conf.setNewFormat(isNewFormat);
        }
        if (currRowNum >= 2) {
            if (isNewFormat) {
                buildBill(row);
            } else {
                buildBillOld(row);
            }
        }
    }

    /**
     * 将解析后的数据组装成单据数据包
     */
    private void buildBill(ParsedRow row) {
        // New layout: row 3 is a second header row that is combined with the names from row 2 to
        // build the mapping, so data starts at row 4. Example: bill rows 4–6 are followed by a
        // non-empty main row 7, so rows 4..6 are queued and row 7 starts a new bill.
        currentRow = row;
        int currRowNum = row.getRowNum();
        if (currRowNum == 3) {
            entityMapping = ImportEntityMapping.create(conf.getEntityType(), nameRow, row.getData());
        } else if (currRowNum > 3) {
            if (!entityMapping.isEntityEmpty(row.getData())) {
                if (data != null) {
                    // A bill with any bad row is dropped as a whole and counted once as failed,
                    // instead of being queued.
                    if (errorData) {
                        conf.getUrlLoggers().get(url).fail().tick();
                    } else {
                        addBillData(new ImportBillData(data, startRowNum, currRowNum - 1, entityMapping));
                    }
                    errorData = false;
                }
                log.debug(conf.getPageId() + "...导入解析Excel的第一条数据：" + JSON.toJSONString(row.getData()));
                data = new JSONObject();
                startRowNum = currRowNum;
            }
            // Rows that come before any bill is started are still checked against a throwaway
            // object, so their errors are logged but their values are discarded.
            List<String> errMsg = entityMapping.push(row, data != null ? data : new JSONObject());
            if (!errMsg.isEmpty()) {
                errorData = true;
                conf.getUrlLoggers().get(url).log(currRowNum, String.join("；", errMsg) + "；");
            }
        }
    }

    /**
     * 旧格式导入取值
     */
    private void buildBillOld(ParsedRow row) {
        // Old layout: the mapping is built from the name row alone at row 2, so data starts at row
        // 3; the grouping rules are the same as in buildBill.
        currentRow = row;
        int currRowNum = row.getRowNum();
        if (currRowNum == 2) {
            // 获取实体映射关系
            entityMapping = ImportEntityMapping.create(conf.getEntityType(), nameRow);
        } else if (currRowNum > 2) {
            if (!entityMapping.isEntityEmpty(row.getData())) {
                if (data != null) {
                    if (errorData) {
                        conf.getUrlLoggers().get(url).fail().tick();
                    } else {
                        addBillData(new ImportBillData(data, startRowNum, currRowNum - 1, entityMapping));
                    }
                    errorData = false;
                }
                log.debug(conf.getPageId() + "...导入解析Excel的第一条数据：" + JSON.toJSONString(row.getData()));
                data = new JSONObject();
                startRowNum = currRowNum;
            }
            List<String> errMsg = entityMapping.push(row, data != null ? data : new JSONObject());
            if (!errMsg.isEmpty()) {
                errorData = true;
                conf.getUrlLoggers().get(url).log(currRowNum, String.join("；", errMsg) + "；");
            }
        }
    }

    /**
     * 将单据添加到Excel解析队列
     */
    private void addBillData(ImportBillData billData) {
        try {
            // Fill is skipped for empty bills, which covers the end-of-data placeholders.
            if (!billData.isEmpty()) {
                fillBlankValues(entityMapping, billData.getData());
            }
            // Waits up to 30 minutes for queue space, so a stalled consumer makes this parse fail
            // instead of blocking forever. Any throwable is rethrown as KDBizException and keeps
            // its message only when it already was one.
            if (!dataQueue.offer(billData, 30L, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.loadKDString("导入数据的缓存池异常。","ImportSheetHandler_1",BOS_IMPORT,new Object[0]));
            }
        } catch (Throwable e) {
            log.error("解析线程异常。", e);
            throw new KDBizException(e instanceof KDBizException ? e.getMessage() : ResManager.loadKDString("解析线程异常。","ImportSheetHandler_2",BOS_IMPORT,new Object[0]));
        }
        // Progress is reported for the first queued bill and then each time the end row has moved
        // at least 500 rows. Example: the first bill ends at row 10, so the next report comes once
        // a bill ends at row 510 or later.
        if (lastStartRowNum == 0 || billData.getEndIndex() - lastStartRowNum >= 500) {
            conf.feedbackProgress(0, conf.getUrlLoggers().get(url), null);
            lastStartRowNum = billData.getEndIndex();
        }
    }

    /**
     * 为缺失的字段填充空值，用于修改时清空数据
     */
    private void fillBlankValues(ImportEntityMapping mapping, JSONObject data) {
        if (data != null) {
            for (String key : mapping.getCols().keySet()) {
                if (!data.containsKey(key)) {
                    data.put(key, null);
                }
            }
            for (Map.Entry<String, ImportEntityMapping> subMapping : mapping.getEntries().entrySet()) {
                JSONArray rows = data.getJSONArray(subMapping.getKey());
                if (rows != null && !rows.isEmpty()) {
                    int size = rows.size();
                    for (int i = 0; i < size; i++) {
                        fillBlankValues(subMapping.getValue(), rows.getJSONObject(i));
                    }
                }
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // 设置中断
        setInterrupt(currentRow != null);
        // The last bill has no following main row to flush it, so it is queued here with the final
        // row as its end; if it had errors, it is counted as failed and an empty bill is queued
        // instead.
        if (currentRow != null) {
            int currRowNum = currentRow.getRowNum();
            ImportBillData lastBillData;
            if (errorData) {
                conf.getUrlLoggers().get(url).fail().tick();
                lastBillData = new ImportBillData(new JSONObject(), startRowNum, currRowNum, entityMapping);
            } else {
                lastBillData = new ImportBillData(data, startRowNum, currRowNum, entityMapping);
            }
            addBillData(lastBillData);
            // Marked complete only once the last bill is queued, so the consumer cannot stop before it;
            // the empty placeholder then wakes a consumer already waiting for more.
            conf.setComplete(url);
            dataQueue.offer(new ImportBillData(new JSONObject(), 0, 0));
            log.debug(conf.getPageId() + "...doAfterAllAnalysed..." + errorData + "..." + currRowNum);
        }
    }

}
