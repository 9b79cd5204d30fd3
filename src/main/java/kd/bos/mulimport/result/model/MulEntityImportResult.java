/*
 * Keeps the import state of one entity. This covers its converted rows with success flags and
 * contact values, the set of row indexes seen, a row-to-reason map for failed updates, and per-row
 * error messages. Every row query streams over the whole covertRows list, so results reflect its
 * current contents, and setFailedRow flips a row's flag in place for later queries.
 * recodeErrorInfo fills the error map under total, row-count and per-row caps, and toString
 * renders it as log text.
 */
package kd.bos.mulimport.result.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.util.CollectionUtils;

public class MulEntityImportResult {

    /**
     * 实体名称
     */
    private String entityName;

    private EntityType entityType;

    /**
     * 转换的行
     */
    private List<MulCovertRow> covertRows = new ArrayList<>();

    /**
     * 转换中的所有的行
     */
    private Set<Integer> totalRowsIndex = new HashSet<>();

    //导入失败的行及失败原因
    private Map<Integer, String> updateImportFailRow = new HashMap<>();

    /**
     * 导入日志错误信息
     */
    private Map<Integer, List<String>> rowErrorInfos = new HashMap<>(10000);

    /**
     * 数据表格sheet名称
     */
    private String dataSheetName;

    /**
     * 错误信息最大行数
     */
    private static final int LIMIT_FOR_ERROR_MESSAGE = 5000;

    /**
     * 单行错误信息最大条数
     */
    private static final int LIMIT_FIELD_NUM = 50;

    /**
     * 日志错误信息最大字数
     */
    private static final long LIMIT_CHAR_SIZE = 100000 * 50;

    /**
     * 单行错误信息最大字数
     */
    private static final int LIMIT_CHAR_ROW_SIZE = 32767;

    /**
     * Set when the 5000-row cap first turns away a new row, so the too-large notice is stored only
     * once.
     */
    private boolean rowLimitFlag = false;

    /**
     * Characters of stored messages summed over all rows and checked against LIMIT_CHAR_SIZE
     * (5,000,000); the notices themselves are not counted.
     */
    private long charSize;

    /**
     * Set when the character budget is first reached, so that notice is written only once.
     */
    private boolean charSizeLimitFlag = false;

    /**
     * 每行错误信息字数统计
     */
    private Map<Integer, Long> charSizeByRow = new HashMap<>(8);


    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Map<Integer, List<String>> getRowErrorInfos() {
        return rowErrorInfos;
    }

    public Set<Integer> getTotalRowsIndex() {
        return totalRowsIndex;
    }

    public String getDataSheetName() {
        return dataSheetName;
    }

    public void setDataSheetName(String dataSheetName) {
        this.dataSheetName = dataSheetName;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * 记录行错误信息，按总字数、错误行数、单行条数及单行字数限制收集
     */
    public void recodeErrorInfo(Integer row, String errorInfo) {
        List<String> curRowErrorInfo = rowErrorInfos.get(row);
        // The checks run in this order: total characters, then the row cap, then the per-row
        // message count, then the per-row size. The row cap only stops rows not yet in the map.
        // Once the total budget is reached, the first call replaces that row's messages with the
        // notice and every later call stores nothing.
        if (charSize >= LIMIT_CHAR_SIZE) {
            //自定义超大信息提示
            if (!charSizeLimitFlag) {
                charSizeLimitFlag = true;
                List<String> tooLargeError = new ArrayList<>();
                tooLargeError.add(getToLargeMessage());
                rowErrorInfos.put(row, tooLargeError);
            }
            return;
        } else if (curRowErrorInfo == null && rowErrorInfos.size() >= LIMIT_FOR_ERROR_MESSAGE) {
            //仅限于处理总错误数超过LIMIT阈值时，后续不在进行收集
            if (!rowLimitFlag) {
                rowLimitFlag = true;
                //自定义超大信息提示
                List<String> tooLargeError = new ArrayList<>();
                tooLargeError.add(getToLargeMessage());
                rowErrorInfos.put(row, tooLargeError);
            }
            return;
        }

        //单行错误条数达到上限时，提示已截断
        if (curRowErrorInfo != null) {
            // On the 51st message, the row's 50 stored messages are replaced by a single
            // truncation notice.
            if (curRowErrorInfo.size() == LIMIT_FIELD_NUM) {
                List<String> tooLargeError = new ArrayList<>();
                tooLargeError.add(ResManager.loadKDString("当前堆栈错误提示信息超长，已做截断处理，如需查询详细信息，请联系管理员协助查看monitor。",
                        "ImportLogger_2", "bos-entity-core", new Object[0]));

                rowErrorInfos.put(row, tooLargeError);
                return;
            } else if (curRowErrorInfo.size() > LIMIT_FIELD_NUM) {
                return;
            }
        }

        //单行错误字数达到上限时不再收集
        long rowCellSize = charSizeByRow.computeIfAbsent(row, charSize -> 0L);
        // The limit is checked before adding, so the message that crosses 32767 characters is kept
        // and later ones are dropped.
        if (rowCellSize >= LIMIT_CHAR_ROW_SIZE) {
            return;
        }

        if (curRowErrorInfo == null) {
            curRowErrorInfo = new ArrayList<>(1);
            rowErrorInfos.put(row, curRowErrorInfo);
        }

        //单条错误信息超长时截断
        long curInfoLength = errorInfo.length();
        // A longer message keeps its first 32764 characters plus "..." and counts as 32767, so a
        // 40000-character message uses up the row's whole budget.
        if (curInfoLength > LIMIT_CHAR_ROW_SIZE) {
            errorInfo = errorInfo.substring(0, LIMIT_CHAR_ROW_SIZE - 3) + "...";
            curInfoLength = LIMIT_CHAR_ROW_SIZE;
        }

        curRowErrorInfo.add(errorInfo);
        // computeIfAbsent above already put 0 for a new row, so this get is never null.
        charSizeByRow.put(row, charSizeByRow.get(row) + curInfoLength);
        charSize = charSize + curInfoLength;

    }

    /**
     * Rows are listed in ascending index order, and a row's messages are joined by CRLF plus a
     * tab. A row with an empty list still gets its CRLF separator, which leaves an empty line. A
     * non-empty result ends with CRLF, and an empty map gives an empty string.
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder(20000);
        boolean isFirst = true;
        // 行号为负数时不输出行号
        List<Integer> rowIndexes = new ArrayList<>(this.rowErrorInfos.keySet());
        rowIndexes.sort(Comparator.naturalOrder());
        for (Integer i : rowIndexes) {
            if (!isFirst) {
                sb.append("\r\n");
            } else {
                isFirst = false;
            }

            List<String> logs = this.rowErrorInfos.get(i);
            if (logs == null || logs.isEmpty()) {
                continue;
            }

            if (i >= 0) {
                sb.append(String.format(ResManager.loadKDString("数据行第%1$s行", "ImportLogger_0",
                        "bos-entity-core", new Object[0]), i)).append(" ");
            }

            int logsCount = 0;
            for (String log : logs) {
                sb.append(logsCount++ == 0 ? "" : "\r\n\t").append(log);
            }
        }

        // 如果没有错误日志,则返回空字符串
        if (sb.length() == 0) {
            return sb.toString();
        }

        // 最后一个错误消息添加回车符号
        return sb.append("\r\n").toString();
    }

    public List<MulCovertRow> getCovertRows() {
        return covertRows;
    }

    /**
     * 根据行号获取转换的行
     */
    public MulCovertRow getCovertRowsByRowIndex(int rowIndex) {
        // Returns the first row with this index in list order, or null when there is none.
        List<MulCovertRow> collect = getCovertRows().stream().filter(covertRow -> covertRow.getRowIndex() == rowIndex).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(collect)) {
            return collect.get(0);
        }
        return null;
    }

    /**
     * 根据本级标识获取行记录
     */
    public List<MulCovertRow> getCovertRowsByContactVal(String contactValue) {
        return getCovertRows().stream().filter(row -> StringUtils.equals(row.getNextContactVal(), contactValue)).collect(Collectors.toList());
    }


    /**
     * 获取失败的行
     */
    public List<MulCovertRow> getFailedRows() {
        return getCovertRows().stream().filter(covertRow -> !covertRow.isSuccess()).collect(Collectors.toList());
    }

    /**
     * 根据contactValue获取失败行
     */
    public List<MulCovertRow> getFailedRowsByContactVal(String contactValue) {
        return getFailedRows().stream().filter(row -> StringUtils.equals(row.getNextContactVal(), contactValue)).collect(Collectors.toList());
    }

    /**
     * 获取成功的行
     */
    public List<MulCovertRow> getSuccessRows() {
        return getCovertRows().stream().filter(row -> row.isSuccess()).collect(Collectors.toList());
    }

    /**
     * 标识行为失败行
     */
    public void setFailedRow(int excelRowIndex) {
        // Does nothing when no converted row has this index.
        MulCovertRow covertRow = getCovertRowsByRowIndex(excelRowIndex);
        if (covertRow != null) {
            covertRow.setSuccess(false);
        }
    }

    /**
     * Recounted from the list on every call.
     */
    public int getFailed() {
        return getFailedRows().size();
    }

    public List<Integer> getFailedRowsIndex() {
        return getFailedRows().stream().map(MulCovertRow::getRowIndex).collect(Collectors.toList());
    }

    public List<Integer> getCovertRowsIndex(){
        return getCovertRows().stream().map(MulCovertRow::getRowIndex).collect(Collectors.toList());
    }

    private String getToLargeMessage() {
        return ResManager.loadKDString("由于错误信息过大，已停止加载，请联系管理员查看数据库或monitor。",
                "ImportLogger_1", "bos-entity-core", new Object[0]);
    }

    /**
     * Matches on parentContactVal, whereas getCovertRowsByContactVal matches on nextContactVal.
     */
    public List<MulCovertRow> getCovertRowsByParentContactVal(String parentContactVal) {
        List<MulCovertRow> rows = new ArrayList<>();
        for (MulCovertRow row : getCovertRows()) {
            if (StringUtils.equals(parentContactVal, row.getParentContactVal())) {
                rows.add(row);
            }
        }
        return rows;
    }

    public Map<Integer, String> getUpdateImportFailRow() {
        return updateImportFailRow;
    }
}
