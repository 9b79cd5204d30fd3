/*
 * Collects one sheet's header and data rows from a streaming Excel reader, as column-index-to-text
 * maps, clipped to a window of rows and columns. The reader calls invokeHeadMap for header rows
 * and invoke for each data row, and both pass rows through getLimitColMap to keep limitColSize
 * columns from startCol. Once dataList holds limitRowSize rows, invoke throws
 * ExcelAnalysisException to stop the read, so callers must expect that exception and then take
 * results from getHeadList and getDataList. Neither list is ever cleared, so a reused instance
 * keeps adding to them.
 */
package kd.bos.mulimport.resolve.listerer;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.collections4.MapUtils;

/**
 * excel数据读取
 *
 */
public class LimitExcelReadListener extends AnalysisEventListener<Map<Integer, String>> {
    //开始读取的起始行。下标从0开始
    private Integer startRow;
    //开始读取的起始列。下标从0开始
    private Integer startCol;

    //读取的限制行数
    private Integer limitRowSize;

    //读取的限制列数
    private Integer limitColSize;

    //是否忽略空白的表头行
    private boolean isIgnoreHeadEmptyRow = true;

    //当前sheet的表头信息
    private List<Map<Integer, String>> headList = new ArrayList<>();

    //当前sheet的数据信息
    private List<Map<Integer, String>> dataList = new ArrayList<>();

    /**
     * Keeps the default of skipping empty header rows; all four bounds are unboxed in comparisons
     * or arithmetic, so none may be null.
     */
    public LimitExcelReadListener(Integer startRow, Integer startCol, Integer limitRowSize, Integer limitColSize) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.limitRowSize = limitRowSize;
        this.limitColSize = limitColSize;
    }


    public LimitExcelReadListener(Integer startRow, Integer startCol, Integer limitRowSize, Integer limitColSize, boolean isIgnoreHeadEmptyRow) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.limitRowSize = limitRowSize;
        this.limitColSize = limitColSize;
        this.isIgnoreHeadEmptyRow = isIgnoreHeadEmptyRow;
    }

    public List<Map<Integer, String>> getHeadList() {
        return headList;
    }

    public List<Map<Integer, String>> getDataList() {
        return dataList;
    }

    /**
     * 这个回调处理的是headers下的每行的map
     *
     * @param sourceRowData
     * @param context
     */
    @Override
    public void invoke(Map<Integer, String> sourceRowData, AnalysisContext context) {
        // Rows at or below startRow are dropped: with startRow 0, row 0 is skipped and row 1
        // onward is kept.
        Integer curRowIndex = context.readRowHolder().getRowIndex();
        //只有大于startRow才加入到数据的集合中
        if (curRowIndex > startRow) {
            Map<Integer, String> newMap = getLimitColMap(sourceRowData);
            dataList.add(newMap);
        }
        //达到限制行数后结束该sheet的read
        if (dataList.size() >= limitRowSize) {
            // The limit is checked after every row, kept or not, so limitRowSize 0 stops at the
            // first data row. With limitRowSize 100 the exception comes right after the 100th kept
            // row.
            throw new ExcelAnalysisException(String.format(ResManager.loadKDString("%1$s行%2$s列读取完成", "BOS_IMPORT_15", "bos-import", (new Object[]{})), this.limitRowSize, this.limitColSize));
        }
    }


    /**
     * 获取到excel的表头数据
     * <p>
     * 只处理最后一行表头的数据
     *
     * @param headMap  表头map
     * @param context  context
     */
    public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext context) {
        // Only the row at index headRowNumber minus one counts: with three header rows, indexes 0
        // and 1 are ignored and index 2 is kept.
        Integer curRowIndex = context.readRowHolder().getRowIndex();
        // 最后一行即最终的表头
        if (!curRowIndex.equals(context.readSheetHolder().getHeadRowNumber() - 1)) {
            return;
        }

        // With isIgnoreHeadEmptyRow false, an empty last header row still adds an empty map.
        if (this.isIgnoreHeadEmptyRow && MapUtils.isEmpty(headMap)) {
            return;
        }

        Map<Integer, String> newMap = getLimitColMap(headMap);
        headList.add(newMap);
    }

    /**
     * 根据当前读取的行根据开始列（startCol）和列读取的限制（limitColSize）
     * <p>
     * 得到有效的行数据
     *
     * @param sourceRowData 当前读取到的行（map）
     * @return 根据开始列（startCol）和列读取的限制（limitColSize）修改过的map
     */
    private Map<Integer, String> getLimitColMap(Map<Integer, String> sourceRowData) {
        // The column cap is applied to the entry count, not to the highest key, so sparse rows can
        // lose trailing cells. Example: size 5, limitColSize 3, startCol 1 copies keys 1 to 3.
        Integer size = sourceRowData.size();
        // When fewer than limitColSize entries remain past startCol, the loop ends at the entry
        // count. Example: size 4, startCol 1, limitColSize 5 gives 3 < 5, so keys 1 to 3 are
        // copied.
        size = size - startCol >= this.limitColSize ? startCol + this.limitColSize : size;
        Map<Integer, String> rowData = new HashMap<>(8);
        // Keys keep their source column index instead of restarting at 0, and a key absent from
        // the source is stored with a null value.
        for (int i = startCol; i < size; i++) {
            rowData.put(i, sourceRowData.get(i));
        }
        return rowData;
    }


    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {

    }
}
