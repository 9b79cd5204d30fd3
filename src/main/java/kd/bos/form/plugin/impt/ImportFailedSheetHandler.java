/*
 * Rebuilds an import workbook as a streaming xlsx that keeps the rows which did not import, puts
 * each row's logged failure reasons in column 0, then uploads the file and stores its URL on the
 * import logger. handleRow receives each parsed row. It creates the workbook and one output sheet
 * per source sheet name on first use. Rows of the "dropdown_items_sheet" sheet, and all rows once
 * a second sheet exists, are copied in place. Other rows go through the main-sheet path, which
 * detects the header layout, writes a reason header, skips rows inside deleted ranges and packs
 * the rest using cursorRowNum. handleDataValidation and handleSheetComments copy list validations
 * and title-row comments onto the new sheets, and endDocument uploads the file once no other sheet
 * name is left, then releases the workbook and the other shared state.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.xml.sax.SAXException;

/**
 * @description 写入导入失败的数据和原因
 */
public class ImportFailedSheetHandler extends SheetHandler {
    private static final Log log = LogFactory.getLog(ImportFailedSheetHandler.class);
    /**
     * Created on the first handled row with a 1000-row in-memory window; set to null again in
     * endDocument.
     */
    private SXSSFWorkbook book;
    // 缓存样式，减少重复创建数量
    private final Map<String, CellStyle> styles = new HashMap<>();
    private ImportLogger importLogger;
    private final FileService service;
    private ImportConfig conf;
    // 元数据表格
    private final Map<String, SXSSFSheet> sheets = new HashMap<>();
    /**
     * 写入详细错误原因的最大行数，超过后只写入通用提示
     */
    private final int ERR_ROW_COUNT = 5000;
    private static final String COLOR = "color";


    /**
     * 经过导入之后记录的行数
     */
    private int cursorRowNum;
    // 当前操作的行
    private ParsedRow currentRow;
    // 是否是新的表头结构
    private boolean isNewFormat = true;
    // 是否有错误原因列
    private boolean hasErrorCol;

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    /**
     * The deleted ranges are sorted by start row here so isRowSucceed can scan them in order and
     * stop at the first range whose end reaches the row.
     */
    ImportFailedSheetHandler(ImportConfig conf, ImportLogger importLogger, FileService service) {
        super();
        setInterrupt(false);
        this.conf = conf;
        this.importLogger = importLogger;
        this.service = service;
        // 排序，从小到大
        importLogger.getDelRows().sort((o1,o2)-> o1[0]-o2[0]);
    }

    /**
     * Set only when a sheet is first created, so it describes the most recently created sheet.
     */
    private boolean isDropdownItemsSheet = false;
    /**
     * Holds the reason-header row written for each sheet name; handleSheetComments attaches title
     * comments to these rows.
     */
    private final Map<String,SXSSFRow> nameRows = new HashMap<>();

    @Override
    public void handleRow(ParsedRow row) {
        SXSSFSheet sheet = sheets.get(row.getSheetName());
        if (sheet == null) {
            if (book == null) {
                book = new SXSSFWorkbook(1000);
                book.setCompressTempFiles(true);
            }
            sheet = book.createSheet(row.getSheetName());
            // Only the first sheet created gets a wide column 0, because that is where the failure
            // reasons are written.
            if (sheets.size() == 0) {
                sheet.setColumnWidth(0, 10000);
            }
            isDropdownItemsSheet = "dropdown_items_sheet".equals(row.getSheetName());
            sheets.put(row.getSheetName(), sheet);
        }
        currentRow = row;
        int currRowNum = row.getRowNum();
        if (isDropdownItemsSheet) {
            handleDropdownSheet(sheet, currRowNum);
            return;
        }
        // Once a second sheet exists, every row, including rows of the first sheet, is copied at
        // its source row number instead of being packed.
        if (sheets.size() > 1) {
            handleSheet(sheet,currRowNum);
            return;
        }
        // 主表逻辑
        handleWorkSheet(row, sheet, currRowNum);
    }

    private void handleWorkSheet(ParsedRow row, SXSSFSheet sheet, int currRowNum){
        // 做第一行需要判断该导入文件是否存在错误原因列
        if (currRowNum == 0) {
            // The value of cell 0 of row 0 decides whether column 0 is a reason column from an
            // earlier export. For example "Customer # cust" keeps hasErrorCol false, so data cells
            // shift one column right; a blank value sets it true, and column 0 is dropped further
            // down.
            String entityName = currentRow.get(0);
            // 获取第一列的
            if (StringUtils.isBlank(entityName) || !entityName.contains(" # ")) {
                // 由于新导出的模板都有这个，如果是2.0的一定会有这个
                hasErrorCol = true;
            }
        }
        // 新的表头多了一行错误信息的带出
        if (currRowNum == 2) {
            // On row 2 the first data column (index 1 with a reason column, 0 without) is checked;
            // without " # " the layout has the extra row, and the title row moves from 2 to 3.
            isNewFormat = !currentRow.getData().get(hasErrorCol ? 1 : 0).contains(" # ");
        }
        int titleRowIndex = isNewFormat ? 3 : 2;
        if (currRowNum == titleRowIndex) {
            // The header goes at the packed output row. Each row before the title increments
            // cursorRowNum, so this index equals titleRowIndex.
            SXSSFRow nameRow = getRow(sheet, cursorRowNum);
            nameRows.put(row.getSheetName(),nameRow);
            SXSSFCell cell = nameRow.createCell(0);
            cell.setCellValue(ResManager.loadKDString("错误原因", "ImportFailedSheetHandler_0", "bos-import"));
        } else if (currRowNum > titleRowIndex) {
            // 判断是否导入成功，成功不写入Excel
            if (isRowSucceed(importLogger.getDelRows(), currRowNum)) {
                return;
            }
            List<ImportLogger.ImportLog> logs = importLogger.getLogCache().get(currRowNum);
            // A failed row without log entries is still copied, only without a reason cell.
            if (logs != null && !logs.isEmpty()) {
                String mergeLogStr;
                // Detailed reasons cover the first 5000 output rows after the title. With title
                // row 3, cursor 5003 gives 5000 and still gets details, while cursor 5004 gives
                // the generic message.
                if (cursorRowNum - titleRowIndex <= ERR_ROW_COUNT) {
                    StringBuilder sb = new StringBuilder();
                    for (ImportLogger.ImportLog log : logs) {
                        sb.append(log).append("\n\t");
                        // Each entry is followed by a newline and tab. Once the text passes 4000
                        // characters, characters 3997–3999 become "..." and the text is cut to
                        // exactly 4000.
                        if (sb.length() > 4000) {
                            sb.replace(3997, 4000, "...").setLength(4000);
                            break;
                        }
                    }
                    mergeLogStr = sb.toString();
                } else {
                    mergeLogStr = ResManager.loadKDString("导入失败，请检查行数据", "ImportFailedSheetHandler_1", "bos-import");
                }
                SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(0);
                JSONObject styleObj = new JSONObject();
                // The red font goes through the style cache, so every reason cell shares one
                // style.
                styleObj.put(COLOR, IndexedColors.RED.getIndex());
                cell.setCellStyle(getCellStyle(styleObj));
                cell.setCellValue(mergeLogStr);
            }
        }
        // 同步样式和内容
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            // 需要去掉新导出的错误原因列的内容
            if (hasErrorCol && entry.getKey() == 0) {
                // The old reason text in source column 0 is dropped so the new reason in output
                // column 0 replaces it.
                continue;
            }
            JSONObject styleObj = currentRow.getStyles().get(entry.getKey());
            // This keeps header and data cells aligned with the reason column: source indexes stay
            // the same when a reason column exists and shift right by one when it does not.
            int cellIndex = countIndex(entry.getKey());
            SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(cellIndex);
            // 设置颜色
            if (currRowNum == titleRowIndex) {
                // The row's own style map is changed in place, adding a grey background to every
                // title cell before the shared style is looked up.
                styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                // 设置红色(预置必填字段)
                if (entry.getValue().startsWith("*")) {
                    styleObj.put(COLOR, IndexedColors.RED.getIndex());
                }
                // The width stored in the column properties is used only when it parses as a
                // number; otherwise 0 is passed to calcColumnWidth.
                Map<String, Object> colProperty = getColHolder().getColProperty().get(cellIndex);
                double colWidth = 0d;
                if (colProperty != null && NumberUtils.isParsable(String.valueOf(colProperty.get("colWidth")))) {
                    colWidth = Double.parseDouble(String.valueOf(colProperty.get("colWidth")));
                }
                sheet.setColumnWidth(cellIndex, ImportHelper.calcColumnWidth(entry.getValue(), 0, colWidth));
            }
            CellStyle style = getCellStyle(styleObj);
            if (style != null) {
                cell.setCellStyle(style);
            }
            // 设置值和类型，数字控制精度
            String fmt = styleObj.getString("fmt");
            // A cell with a format is written as a number. Text that BigDecimal cannot parse, such
            // as "abc", falls back to a string so the row is still copied.
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    cell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
                } catch (Throwable e) {
                    // 失败仍然采用字符串方式
                    cell.setCellValue(entry.getValue());
                }
            } else {
                cell.setCellValue(entry.getValue());
            }
        }
        // Incremented for every row that reaches this point, header rows included, but not for
        // skipped imported rows.
        cursorRowNum++;
    }

    // 多子表逻辑
    private void handleSheet(SXSSFSheet sheet, int currRowNum) {
        // This sets hasErrorCol for good. countIndex, handleSheetComments and CharsToNumber then
        // stop shifting columns.
        hasErrorCol = true;
        // 同步样式和内容
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            JSONObject styleObj = currentRow.getStyles().get(entry.getKey());
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(entry.getKey());
            CellStyle style = getCellStyle(styleObj);
            if (style != null) {
                cell.setCellStyle(style);
            }

            // 设置值和类型，数字控制精度
            String fmt = styleObj.getString("fmt");
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    cell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
                } catch (Throwable e) {
                    // 失败仍然采用字符串方式
                    cell.setCellValue(entry.getValue());
                }
            } else {
                cell.setCellValue(entry.getValue());
            }
        }
    }

    // 下拉树的下拉选项列表逻辑
    private void handleDropdownSheet(SXSSFSheet sheet, int currRowNum) {
        // Dropdown items are kept at their source row and column and forced to string type, so
        // list values that look like numbers stay as text.
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            SXSSFRow row = getRow(sheet, currRowNum);
            SXSSFCell cell = row.createCell(entry.getKey());
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
        }
    }

    /**
     * 获取对应的列索引
     *
     * @param index 列索引
     * @return 真实列索引
     */
    private int countIndex(int index) {
        // 新查询使用多一列展示错误原因
        return hasErrorCol ? index : index + 1;
    }

    private CellStyle getCellStyle(JSONObject style) {
        String fmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort(COLOR);
        // 由于颜色和内容大部分是一致的，所以采用[format]_[bg]_[color]_[align]缓存
        String styleStr = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        CellStyle cellStyle = styles.get(styleStr);
        if (cellStyle == null) {
            styles.put(styleStr, cellStyle = book.createCellStyle());
            cellStyle.setDataFormat(book.createDataFormat().getFormat(fmt));
            if (bg != null) {
                // 填充色设置
                cellStyle.setFillForegroundColor(bg);// 色背景
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);// 填充单元格
            }
            if (color != null) {
                // 字体色设置
                Font font = book.createFont();
                font.setColor(color);
                cellStyle.setFont(font);
            }
            // 对齐设置
            cellStyle.setAlignment(getAlignment(align));
        }
        return cellStyle;
    }

    /**
     * A null or unrecognised alignment lands in the catch and becomes GENERAL.
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * Maps the parsed cell kind to a POI type: inline or shared strings become NUMERIC only when a
     * format is present, and a null or unmatched kind gives BLANK.
     */
    private CellType convertCellType(XSSFDataType xssfDataType, String fmt) {
        if (xssfDataType != null) {
            switch (xssfDataType) {
                case BOOL:
                    return CellType.BOOLEAN;
                case ERROR:
                    return CellType.ERROR;
                case FORMULA:
                    return CellType.FORMULA;
                case INLINESTR:
                case SSTINDEX:
                    return StringUtils.isNotBlank(fmt) ? CellType.NUMERIC : CellType.STRING;
                case NUMBER:
                    return CellType.NUMERIC;
                default:
                    break;
            }
        }
        return CellType.BLANK;
    }

    /**
     * 判断是否导入成功，如果失败的数据范围区间[第一条成功，最后一条成功]，成功则不算。
     *
     * @param delRows 删除的行集合
     * @param currRowNum 当前行
     * @return 是否跳过该行，true:跳过
     */
    private boolean isRowSucceed(List<int[]> delRows, int currRowNum) {
        // Each pair is [start, end]; an end below the start means the range is open-ended. With
        // ranges [5,7] and [10,2], row 6 hits the first range (6 ≥ 5 → skipped), row 3 hits it but
        // fails 3 ≥ 5, row 8 reaches the open range (8 < 10 → kept), and row 12 is skipped.
        for (int[] rs : delRows) {
            if (rs[1] < rs[0]) {
                return currRowNum >= rs[0];
            }
            if (currRowNum <= rs[1]) {
                return currRowNum >= rs[0];
            }
        }
        return false;
    }

    /**
     * Returns the row if it exists and otherwise creates it, so several calls for the same index
     * write into one row.
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * The upload waits until the set of sheet names, minus the sheet that just ended, is empty, so
     * a multi-sheet file is written only after its last sheet.
     */
    @SuppressWarnings("java:S2093")
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        Set<String> sheetNames = getSheetNames();
        sheetNames.remove(getSheetName());
        // 当所有的子表都处理完毕，才能上传Excel列表
        if (sheetNames.isEmpty()) {
            File temp = null;
            OutputStream fos = null;
            try {
                temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
                fos = new FileOutputStream(temp);
                // 隐藏下拉选项列表
                int indexDropdownItemsSheet = book.getSheetIndex("dropdown_items_sheet");
                if (indexDropdownItemsSheet >= 0) {
                    book.setSheetHidden(indexDropdownItemsSheet, true);
                }
                book.write(fos);
                // Disposing removes the temporary files the streaming workbook used for flushed
                // rows.
                book.dispose();

                LocalDate now = LocalDate.now();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMdd");
                String formattedStr = now.format(formatter);
                // The localized name pattern is filled with the entity display name and a
                // four-digit month-day stamp; the following replace removes ASCII and full-width
                // punctuation and spaces.
                String fileName = String.format(ResManager.loadKDString("导入失败_%1$s_%2$s.xlsx", "ImportFailedSheetHandler_3", "bos-import"), conf.getEntityType().getDisplayName(),formattedStr);
                fileName = fileName.replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~\uff01@#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c \u3001\uff1f]","");
                RequestContext ctx = RequestContext.getOrCreate();
                // A random UUID added to the entity name keeps storage paths unique when the same
                // entity is exported more than once.
                String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(),
                        conf.getAppId(), conf.getEntityType().getName() + UUID.randomUUID(), fileName);
                String url = service.upload(FileServerUtil.createFileItem(fileName, path,
                        new FileInputStream(temp), FileSource.EXCEL_IMPORT));
                importLogger.setErrFile(UrlService.getAttachmentFullUrl(url));
            } catch (IOException e) {
                // Any I/O failure during writing or uploading is rethrown as a business exception
                // with an empty error code.
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            } finally {
                // 清空内存
                FileSecurityUtil.safeClose(book);
                FileSecurityUtil.safeClose(fos);
                FileSecurityUtil.safeDeleteFile(temp);
                // Config, sheets, workbook and logger are released even on failure, so this
                // handler cannot write a second file.
                conf = null;
                sheets.clear();
                book = null;
                importLogger = null;
            }
        }
    }

    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        for (CellValidation cv : cellValidations) {
            SXSSFSheet sheet = sheets.get(cv.getSheetName());
            DataValidationHelper helper = sheet.getDataValidationHelper();
            String refValidation = cv.getValidation();
            if (refValidation == null || refValidation.endsWith("dropdown_items_sheet!#REF!")) {
                continue;
            }
            // Ranges are space-separated, single cells or spans, for example "B5:B20 D5".
            String[] rangeStrs = cv.getRange().toUpperCase().split(" ");
            if (rangeStrs == null || rangeStrs.length <= 0) {
                continue;
            }
            for (String rg : rangeStrs) {
                // 支持单个单元格
                List<Integer> ranges = splitRange(rg.split(":"));
                int rangeSize = ranges.size();
                CellRangeAddressList addressList = null;
                // For "B5:B20" splitRange returns [column B, 5, column B, 20], giving rows 4–19
                // (zero-based). Column B maps to 1 when hasErrorCol is true and 2 otherwise. Any
                // other list size, such as one left partial by a parse error, is skipped.
                if (rangeSize == 2) {
                    addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(1) - 1, ranges.get(0), ranges.get(0));
                } else if (rangeSize == 4){
                    addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(3) - 1, ranges.get(0), ranges.get(2));
                }
                if (addressList == null) {
                    continue;
                }
                DataValidationConstraint constraint = helper.createFormulaListConstraint(cv.getValidation());
                DataValidation dataValidation = helper.createValidation(constraint, addressList);
                // For xlsx validations an error box is also turned on, so values outside the list
                // are rejected.
                if (dataValidation instanceof XSSFDataValidation) {
                    // suppress Dropdown Arrow for xlsx
                    dataValidation.setSuppressDropDownArrow(true);
                    dataValidation.setShowErrorBox(true);
                } else {
                    // set suppress Dropdown Arrow for xls
                    dataValidation.setSuppressDropDownArrow(false);
                }
                sheet.addValidationData(dataValidation);
            }
        }
    }

    /**
     * Only comments on the source title row (index 3 in the new layout, 2 in the old) are copied.
     * They go onto the reason-header row stored in nameRows, with columns shifted by countIndex,
     * so sheets without a stored header row are skipped.
     */
    @Override
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        // 批注只需要在主实体的标题行
        final int rowNum = isNewFormat ? 3 : 2;
        // update sheet comments
        if (!comments.isEmpty()) {
            for (Map.Entry<String, CommentsTable> entry : comments.entrySet()) {
                String sheetName = entry.getKey();
                SXSSFSheet sheet = book.getSheet(sheetName);
                SXSSFRow row = nameRows.get(entry.getKey());
                if(row == null){
                    continue;
                }
                // 创建批注的绘图对象
                SXSSFDrawing drawing = sheet.createDrawingPatriarch();
                CommentsTable commentsTable = entry.getValue();
                Iterator<CellAddress> cellAddresses = commentsTable.getCellAddresses();
                while (cellAddresses.hasNext()) {
                    CellAddress addr = cellAddresses.next();
                    // 使用新的行列索引批注，否则默认批注在当前行同一列后一个单元格
                    SXSSFCell cell = row.getCell(countIndex(addr.getColumn()));
                    XSSFComment comment = commentsTable.findCellComment(addr);
                    if (comment.getRow() != rowNum) {
                        continue;
                    }
                    // create 3 columns and non-default offset size
                    Comment temp = drawing.createCellComment(
                            new XSSFClientAnchor(0,0,0,0,(short) countIndex(comment.getColumn()), rowNum, (short) countIndex(comment.getColumn()) + 2, 5)
                    );
                    temp.setString(comment.getString());
                    cell.setCellComment(temp);
                }
            }
            // Clearing the map stops the same comments from being copied again on a later call.
            comments.clear();
        }
    }

    /**
     * Each part such as "AB12" is split at its first non-letter after index 0: the letters become
     * a column number and the rest becomes a row number. A parse error is logged and the partial
     * list is returned; for "B5:X" that list has size 3, so the caller skips it.
     */
    private List<Integer> splitRange(String[] subRanges) {
        List<Integer> ranges = new ArrayList<>();
        try {
            for (int i = 0; i < subRanges.length; i++) {
                int j = 0, k = 1;
                int len = subRanges[i].length();
                for (; k < len; k++) {
                    char c = subRanges[i].charAt(k);
                    if (c < 'A' || c > 'Z') {
                        break;
                    }
                }
                ranges.add(CharsToNumber(subRanges[i].substring(j, k)));
                ranges.add(Integer.parseInt(subRanges[i].substring(k)));
            }
        } catch (Throwable e) {
            log.error(e);
        }
        return ranges;
    }

    /**
     * Letters are read as bijective base 26, so "AB" = 1×26 + 2 = 28. That becomes 27 zero-based,
     * plus the reason-column offset from countIndex(0) (0 or 1). Empty text, non-letters or values
     * beyond int range return -1 with no offset.
     */
    private int CharsToNumber(String letter) {
        if (letter == null || letter.isEmpty()) {
            return -1;
        }
        String upperLetter = letter.toUpperCase();
        if (!upperLetter.matches("[A-Z]+")) {
            return -1;
        }
        long num = 0;
        long base = 1;
        for (int i = upperLetter.length() - 1; i >= 0; i--) {
            char ch = upperLetter.charAt(i);
            num += (ch - 'A' + 1) * base;
            base *= 26;
            if (num > Integer.MAX_VALUE) {
                return -1;
            }
        }
        return (int) (num - 1 + countIndex(0));
    }
}
