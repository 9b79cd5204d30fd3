/*
 * Rebuilds a workbook of failed import rows from a row-by-row parse of the uploaded file, then
 * uploads it and stores its URL in the import logger. The parser calls handleRow for each row,
 * which creates a streaming workbook on first use and one output sheet per source sheet. On the
 * first sheet, error text goes into column 0 and data columns are shifted right when needed, and
 * rows in the logger's succeeded ranges are dropped unless the export setting keeps them. Later
 * sheets and the dropdown-items sheet are copied as they are. handleDataValidation and
 * handleSheetComments re-apply list validations and header comments to the built sheets, and
 * endDocument writes, uploads and releases the workbook once the last sheet is parsed.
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
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;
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

public class BatchImportFailedSheetHandler extends SheetHandler {
    private static final Log log = LogFactory.getLog(BatchImportFailedSheetHandler.class);
    private static final IExportService exportService = ServiceFactory.getService(IExportService.class);
    /**
     * Characters removed from the generated file name: newline, space, most ASCII punctuation and
     * full-width punctuation. '_', '-' and the ASCII '.' are not in the set, so the separators and
     * the ".xlsx" extension survive; a list name "Sales Order" becomes "SalesOrder".
     */
    private static final Pattern SpecCharPattern = Pattern.compile("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]");

    /**
     * Created on the first handled row and set back to null in endDocument, so every method that
     * uses it must run between those two points.
     */
    private SXSSFWorkbook book;
    /**
     * Cache keyed by the fmt/bg/color/align string built in getCellStyle, so each distinct
     * combination creates one CellStyle instead of one per cell.
     */
    private final Map<String, CellStyle> styles = new HashMap<>();
    private static final String BOS_IMPORT = "bos-import";
    private static final String KEY_COLOR = "color";

    private ImportLogger importLogger;
    private final FileService service;
    private final ImportContext ctx;
    /**
     * Output row index on the main sheet. It advances only when a row is written, so skipped
     * succeeded rows leave no gaps, and it can be lower than the source row number.
     */
    private int cursorRowNum;
    private kd.bos.impt.SheetHandler.ParsedRow currentRow;
    private final Map<String, SXSSFSheet> sheets = new HashMap<>();
    /**
     * True when column 0 of the source already holds error text, or once a secondary sheet is
     * copied. When true, column 0 is overwritten with new errors and countIndex stops shifting
     * columns.
     */
    private boolean hasErrorCol;
    // 需要写入导入日志的最大错误行数，默认写入前5000行的错误信息
    private int ERR_ROW_COUNT = 5000;
    private boolean isNewFormat = true; //从第4行还是从第3行开始回写数据
    /**
     * XLSX sheets have 16384 columns (indexes 0 to 16383). Source keys at or above this value are
     * dropped, so the shift by one in countIndex cannot pass the last column.
     */
    private final int MAX_COL_COUNT = 16383;
    /**
     * Null until isExportAllDataErrorLog first loads it, then cached for the rest of this
     * handler's life.
     */
    private Boolean isExportAllDataErrorLog;

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    /**
     * Package-private, so the handler is built inside this package with the context, the logger
     * whose errors and succeeded ranges drive the output, and the file service used for the
     * upload.
     */
    BatchImportFailedSheetHandler(ImportContext ctx, ImportLogger importLogger, FileService service) {
        this.setInterrupt(false);
        this.ctx = ctx;
        this.importLogger = importLogger;
        this.service = service;
        // Passes on the context's setting that decides how the parser reports row numbers. The row
        // numbers must line up with the keys of the logger's error cache and succeeded ranges.
        this.setReadOriginalNum(ctx.getReadOriginalNum());

        // 导入成功的行区间delRows，按照开始的index正序排序
        importLogger.getDelRows().sort((o1, o2) -> o1[0] - o2[0]);

        // Only a positive, digit-only value overrides the default. For example "200" gives 200,
        // while "0", "-3" or "abc" keep 5000.
        SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
        Object importMaxErrCount = systemParamService.loadPublicParameterFromCache("import_max_errcount");
        if (importMaxErrCount != null && StringUtils.isNumeric(importMaxErrCount.toString()) && Integer.parseInt(importMaxErrCount.toString()) > 0) {
            this.ERR_ROW_COUNT = Integer.parseInt(importMaxErrCount.toString());
        }
    }

    //标识当前是否是处于下拉枚举值的sheet页
    private boolean isDropdownItemsSheet = false;
    /**
     * Header row of each sheet, keyed by sheet name. handleSheetComments attaches comments only to
     * these rows.
     */
    private final Map<String, SXSSFRow> nameRows = new HashMap<>();

    /**
     * Entry point for every parsed row. It finds or creates the output sheet, then hands the row
     * to the dropdown, secondary-sheet or main-sheet handler.
     */
    @Override
    public void handleRow(ParsedRow row) {
        SXSSFSheet sheet = sheets.get(row.getSheetName());
        if (sheet == null) {
            if (book == null) {
                // Keeps at most 10000 rows in memory. Older rows are flushed to temporary files,
                // which book.dispose later removes.
                book = new SXSSFWorkbook(10000);
            }
            sheet = book.createSheet(row.getSheetName());
            // The size is checked before the put below, so only the first sheet created, which
            // holds the error column, gets a wide column 0.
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

        //主工作页签之外的其他页签，按原样回写
        if (sheets.size() > 1) {
            handleSheet(sheet, currRowNum);
            return;
        }

        //处理主工作页签
        handleWorkSheet(row, sheet, currRowNum);
    }

    /**
     * Writes one main-sheet row at cursorRowNum: it detects the layout from the first rows, builds
     * the header cell, writes merged error text, copies the data cells, and then advances the
     * cursor.
     */
    private void handleWorkSheet(ParsedRow row, SXSSFSheet sheet, int currRowNum) {
        SXSSFRow curRow = getRow(sheet, cursorRowNum);
        // 前3行保持原有的隐藏状态
        if (currRowNum < 3) {
            // The hidden state of the source rows is kept only for the first three rows. All other
            // rows are written visible.
            curRow.setHidden(row.isHideRow());
        }
        if (currRowNum == 0) {
            String entityName = currentRow.get(0);
            // 首行不含 " # " 时，说明第一列已是错误列
            if (StringUtils.isBlank(entityName) || !entityName.contains(" # ")) {
                hasErrorCol = true;
            }
        }

        // Row 2 decides the layout. If its first data cell (index 1 with an error column, else 0)
        // lacks " # ", the header is on row 3; otherwise it is on row 2.
        if (currRowNum == 2) {
            isNewFormat = !currentRow.getData().get(hasErrorCol ? 1 : 0).contains(" # ");
        }
        int titleRowIndex = isNewFormat ? 3 : 2;

        // 表头的回写数据
        if (currRowNum == titleRowIndex) {
            // Column 0 of the header row holds the error title and help text in the request
            // language. The row is saved for handleSheetComments.
            SXSSFRow nameRow = getRow(sheet, cursorRowNum);
            nameRows.put(row.getSheetName(), nameRow);
            SXSSFCell cell = nameRow.createCell(0);
            String url = "https://help.example/knowledge/specialDetail/228886918686445824?category=228887079747323136&id=348494125253422848&productLineId=29&lang="
                    + (RequestContext.get().getLang().equals(Lang.zh_CN) ? "zh-CN" : "en-US");
            cell.setCellValue(ResManager.loadKDString("错误原因", "BatchImportFailedSheetHandler_0", BOS_IMPORT, new Object[0]) + "\r\n"
                    + String.format(ResManager.loadKDString("导入失败的解决办法请参考链接：%s", "BatchImportFailedSheetHandler_3", BOS_IMPORT, new Object[0]), url));
        // 内容的回写数据
        } else if (currRowNum > titleRowIndex) {
            // Returns before the cursor increments, so a succeeded row takes no output row at all.
            if (!isExportAllDataErrorLog() && isRowSucceed(importLogger.getDelRows(), currRowNum)) {
                return;
            }
            // 表头行之后的数据行序号
            int errRowIndex = this.cursorRowNum - titleRowIndex;
            List<ImportLogger.ImportLog> logs = importLogger.getLogCache().get(currRowNum);
            if (logs != null && !logs.isEmpty()) {
                // 只写前ERR_ROW_COUNT行的错误信息（可通过系统参数配置，默认是5000）
                // 单元格中的错误信息控制在4000长度以内
                if (errRowIndex <= ERR_ROW_COUNT) {
                    StringBuilder sb = new StringBuilder();
                    for (ImportLogger.ImportLog log : logs) {
                        sb.append(log).append("\n\t");
                        // Once the text passes 4000 characters, characters 3997 to 3999 become
                        // "..." and the rest is cut. A 4100-character text keeps its first 3997
                        // characters plus "...", and any remaining logs are ignored.
                        if (sb.length() > 4000) {
                            sb.replace(3997, 4000, "...").setLength(4000);
                            break;
                        }
                    }
                    String mergeLogStr = sb.toString();
                    // 错误信息写入第一列
                    writeErrMsg(sheet, mergeLogStr);
                } else if (this.cursorRowNum == ERR_ROW_COUNT + titleRowIndex + 1) {
                    // 超过最大错误行时，只在超出的第一行写一条通用提示
                    String mergeLogStr = ResManager.loadKDString("导入失败，请检查行数据。", "BatchImportFailedSheetHandler_1", BOS_IMPORT, new Object[0]);
                    // 错误信息写入第一列
                    writeErrMsg(sheet, mergeLogStr);
                }
            }
        }
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            // A source column 0 that already holds error text is skipped, because the new message
            // has replaced it.
            if ((hasErrorCol && entry.getKey() == 0) || entry.getKey() >= MAX_COL_COUNT) {
                continue;
            }
            JSONObject styleObj = currentRow.getStyles().get(entry.getKey());
            int cellIndex = countIndex(entry.getKey());
            SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(cellIndex);

            // Header cells get a grey fill, and cells whose text starts with "*" get a red font.
            // The column width comes from the header text and any colWidth set in the column
            // properties for the output index.
            if (currRowNum == titleRowIndex) {
                //写入行为标题行
                styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                //如果是必填字段，则颜色设置为红色
                if (entry.getValue().startsWith("*")) {
                    styleObj.put(KEY_COLOR, IndexedColors.RED.getIndex());
                }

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

            // 获取字段的fmt值(从样式中获取)
            String fmt = styleObj.getString("fmt");
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    cell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
                } catch (Throwable e) {
                    cell.setCellValue(entry.getValue());
                }
            } else {
                cell.setCellValue(entry.getValue());
            }
        }
        // Every written row, including the rows above the header, moves the cursor by one.
        this.cursorRowNum++;
    }

    /**
     * Must run before the cursor advances in handleWorkSheet, because the text goes into column 0
     * of the current output row with a red font.
     */
    private void writeErrMsg(SXSSFSheet sheet, String mergeLogStr) {
        SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(0);
        JSONObject styleObj = new JSONObject();
        styleObj.put(KEY_COLOR, IndexedColors.RED.getIndex());
        cell.setCellStyle(getCellStyle(styleObj));
        cell.setCellValue(mergeLogStr);
    }

    /**
     * Loaded once per handler from the export service for this form. When true, succeeded rows are
     * kept in the output too.
     */
    private boolean isExportAllDataErrorLog() {
        if (isExportAllDataErrorLog == null) {
            //导出全部数据时，行失败，是否记录日志
            isExportAllDataErrorLog = exportService.getSettingOfExportAllDataDataWithErrLog(ctx.getBillFormId());
        }
        return isExportAllDataErrorLog;
    }

    /**
     * Copies a secondary sheet cell by cell at the source row and column. It sets hasErrorCol, so
     * any later countIndex call maps columns without the shift.
     */
    private void handleSheet(SXSSFSheet sheet, int currRowNum) {
        hasErrorCol = true;
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            JSONObject styleObj = currentRow.getStyles().get(entry.getKey());
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(entry.getKey());
            CellStyle style = getCellStyle(styleObj);
            if (style != null) {
                cell.setCellStyle(style);
            }
            // 获取字段的fmt值(从样式中获取)
            String fmt = styleObj.getString("fmt");
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    cell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
                } catch (Throwable e) {
                    cell.setCellValue(entry.getValue());
                }
            } else {
                cell.setCellValue(entry.getValue());
            }
        }
    }

    /**
     * Values of the dropdown-items sheet are copied at their source positions as text, because
     * validation lists reference them. endDocument hides this sheet.
     */
    private void handleDropdownSheet(SXSSFSheet sheet, int currRowNum) {
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(entry.getKey());
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
        }
    }

    /**
     * Maps a source column to an output column. With a new error column prepended, source column 0
     * becomes 1; otherwise indexes stay the same.
     */
    private int countIndex(int index) {
        if (hasErrorCol) {
            return index;
        }
        return ++index;
    }

    /**
     * Builds the cache key from the format (default "@", the text format), fill, font colour and
     * alignment. Missing values appear as "null" in the key, so two cells that share all four
     * values share one style.
     */
    private CellStyle getCellStyle(JSONObject style) {
        String fmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort(KEY_COLOR);
        String styleStr = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        CellStyle cellStyle = styles.get(styleStr);
        if (cellStyle == null) {
            styles.put(styleStr, cellStyle = book.createCellStyle());
            cellStyle.setDataFormat(book.createDataFormat().getFormat(fmt));
            if (bg != null) {
                cellStyle.setFillForegroundColor(bg);
                cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            if (color != null) {
                Font font = book.createFont();
                font.setColor(color);
                cellStyle.setFont(font);
            }
            cellStyle.setAlignment(getAlignment(align));
        }
        return cellStyle;
    }

    /**
     * A missing alignment throws inside the try and so do unknown names, and both give GENERAL.
     * "right" maps to RIGHT.
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * Maps a parsed cell's data type to a POI cell type. String cells with a number format count
     * as numeric, and an unknown or null type gives BLANK.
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
                    if (StringUtils.isNotBlank(fmt)) {
                        return CellType.NUMERIC;
                    }
                    return CellType.STRING;
                case NUMBER:
                    return CellType.NUMERIC;
                default:
                    break;
            }
        }
        return CellType.BLANK;
    }

    /**
     * Relies on the ranges being sorted by start in the constructor. Each pair is an inclusive
     * [start, end], and an end below its start means open-ended. With [[4,6],[9,3]]: row 5 is
     * true; row 7 passes the first range and fails 7 >= 9; row 10 is true; row 2 stops at the
     * first range and is false.
     */
    private boolean isRowSucceed(List<int[]> delRows, int currRowNum) {

        for (int[] rs : delRows) {
            // 结束值小于开始值时，视为从开始值起的所有行
            if (rs[1] < rs[0]) {
                return currRowNum >= rs[0];
            }
            //不在范围，跳过
            if (currRowNum > rs[1]) {
                continue;
            }
            // 如果在导入成功的数据索引范围内，则返回true
            return currRowNum >= rs[0];
        }

        return false;

    }

    /**
     * Streaming sheets return null for rows never created, so each row is created once and reused
     * for later cells.
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * Runs at the end of each parsed sheet. Only when the sheet just finished is the last
     * remaining one does it write, upload and release the workbook.
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        Set<String> sheetNames = getSheetNames();
        sheetNames.remove(getSheetName());
        // 最后一页解析完之后再执行写入等操作
        if (sheetNames.isEmpty()) {
            File temp = null;
            OutputStream fos = null;
            try {
                temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
                fos = new FileOutputStream(temp);

                // 隐藏个性化枚举数据的页签
                int indexDropdownItemsSheet = book.getSheetIndex("dropdown_items_sheet");
                if (indexDropdownItemsSheet >= 0) {
                    book.setSheetHidden(indexDropdownItemsSheet, true);
                }

                // The workbook is written before dispose, because dispose deletes the temporary
                // files that hold the flushed rows.
                book.write(fos);
                // 释放SXSSF产生的临时文件
                book.dispose();
                LocalDate now = LocalDate.now();
                // 定义日期格式化模版
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMdd");
                // 将日期转换为MMdd格式的字符串
                String formattedStr = now.format(formatter);

                // 文件名由列表名称和日期组成
                String fileName = String.format(ResManager.loadKDString("导入失败_%1$s_%2$s.xlsx", "BatchImportFailedSheetHandler_2",
                        BOS_IMPORT, new Object[0]), ctx.getListName(), formattedStr);
                //去除文件名中的特殊字符
                fileName = SpecCharPattern.matcher(fileName).replaceAll("");
                RequestContext rc = RequestContext.getOrCreate();
                // Appending a random UUID to the form id keeps each stored path unique, even for
                // identical file names.
                String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(),
                        ctx.getAppId(), ctx.getBillFormId() + UUID.randomUUID(), fileName);
                String url = service.upload(FileServerUtil.createFileItem(fileName, path, new FileInputStream(temp),
                        FileSource.EXCEL_IMPORT));
                // The logger holds the full attachment URL so the caller can offer the failed-rows
                // file.
                importLogger.setErrFile(UrlService.getAttachmentFullUrl(url));
            } catch (IOException e) {
                // IO failures during write or upload become business exceptions. The finally block
                // still releases the resources.
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            } finally {
                try {
                    book.close();
                } catch (IOException e) {
                    log.error(e);
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
                if (temp != null && temp.delete()) {
                    temp = null;
                }
                // Clears the sheets, workbook and logger references. After this, the handler keeps
                // none of the state that handleRow, handleDataValidation or handleSheetComments
                // use.
                sheets.clear();
                book = null;
                importLogger = null;
            }
        }
    }

    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        for (CellValidation validation : cellValidations) {
            SXSSFSheet sheet = sheets.get(validation.getSheetName());
            DataValidationHelper helper = sheet.getDataValidationHelper();
            String refValidation = validation.getValidation();
            // Formulas that end in a broken reference into the dropdown-items sheet are skipped,
            // because they cannot produce a list.
            if (refValidation != null && !refValidation.endsWith("dropdown_items_sheet!#REF!")) {
                String[] rangeStrs = validation.getRange().toUpperCase().split(" ");
                if (rangeStrs != null && rangeStrs.length > 0) {
                    for (String rg : rangeStrs) {
                        List<Integer> ranges = splitRange(rg.split(":"));
                        int rangeSize = ranges.size();
                        CellRangeAddressList addressList = null;
                        // A -1 marks a column that could not be read, so that range is skipped
                        // rather than written at a wrong position.
                        if (!ranges.contains(-1)) {
                            // 设置入口的CellRangeAddressList
                            if (rangeSize == 2) {
                                // 区域为 C9 这种单个单元格的格式
                                addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(1) - 1, ranges.get(0), Math.min(MAX_COL_COUNT, ranges.get(0)));
                            } else if (rangeSize == 4) {
                                // 区域为 C8:C12 的格式
                                addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(3) - 1, ranges.get(0), Math.min(MAX_COL_COUNT, ranges.get(2)));
                            }
                            if (addressList != null) {
                                DataValidationConstraint constraint = helper.createFormulaListConstraint(validation.getValidation());
                                DataValidation dataValidation = helper.createValidation(constraint, addressList);
                                // For XSSF validations, an error box is shown when a typed value
                                // is not in the list.
                                if (dataValidation instanceof XSSFDataValidation) {
                                    dataValidation.setSuppressDropDownArrow(true);
                                    dataValidation.setShowErrorBox(true);
                                } else {
                                    dataValidation.setSuppressDropDownArrow(false);
                                }
                                sheet.addValidationData(dataValidation);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies only those source comments that sit on the header row onto the saved header cells,
     * with columns mapped through countIndex. It uses book, so it must run before endDocument
     * releases it.
     */
    @Override
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        int rowNum = isNewFormat ? 3 : 2;
        if (!comments.isEmpty()) {
            for (Map.Entry<String, CommentsTable> entry : comments.entrySet()) {
                String sheetName = entry.getKey();
                SXSSFSheet sheet = book.getSheet(sheetName);
                // 批注只回写到表头行
                SXSSFRow row = nameRows.get(entry.getKey());
                if (row == null) {
                    continue;
                }

                SXSSFDrawing p = sheet.createDrawingPatriarch();
                CommentsTable commentsTable = entry.getValue();
                Iterator<CellAddress> cellAddresses = commentsTable.getCellAddresses();
                while (cellAddresses.hasNext()) {
                    CellAddress addr = cellAddresses.next();
                    SXSSFCell cell = row.getCell(countIndex(addr.getColumn()));
                    if (cell == null) {
                        continue;
                    }
                    XSSFComment comment = commentsTable.findCellComment(addr);
                    if (comment.getRow() != rowNum) {
                        continue;
                    }
                    // The comment box is anchored from its column to two columns to the right, and
                    // from the header row to row 5.
                    Comment temp = p.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) countIndex(comment.getColumn()),
                            rowNum, (short) countIndex(comment.getColumn()) + 2,
                            5));
                    temp.setString(comment.getString());
                    cell.setCellComment(temp);
                }
            }
            // The map is emptied once its comments are copied.
            comments.clear();
        }
    }

    /**
     * 适用于区域是：C8:C12 或者 N9 这种
     * @param subRanges 字符串数组
     * @return 每个单元格地址依次对应的列号和行号
     */
    private List<Integer> splitRange(String[] subRanges) {
        // When parsing fails, the error is logged and the pairs built so far are returned. For
        // example, "C" gives [3] before parseInt("") throws, and handleDataValidation ignores that
        // list because its size is neither 2 nor 4.
        List<Integer> ranges = new ArrayList<>();
        try {
            for (int i = 0; i < subRanges.length; i++) {
                // Excel 列位置
                int j = 0;
                // subRanges[i] 类似于 C5, H9
                int k = 1;
                int len = subRanges[i].length();
                // 找到列字母部分的结尾
                for (; k < len; k++) {
                    char c = subRanges[i].charAt(k);
                    if (!(c >= 'A' && c <= 'Z')) {
                        break;
                    }
                }
                // 每个单元格地址得到列号和行号一对数字
                ranges.add(CharsToNumber(subRanges[i].substring(j, k)));
                ranges.add(Integer.parseInt(subRanges[i].substring(k)));
            }
        } catch (Throwable e) {
            log.error(e);
        }
        return ranges;
    }

    /**
     * Reads column letters as a base-26 number where A is 1, then converts to a zero-based output
     * column. For example, "AB" is 1*26 + 2 = 28, which gives 27 zero-based, or 28 after the
     * shift. Empty, non-letter or overflowing input returns -1.
     */
    private int CharsToNumber(String letter) {
        if (letter == null || letter.isEmpty()) {
            return -1;
        }
        String upperLetter = letter.toUpperCase();
        // 验证输入是否全为大写字母
        if (!upperLetter.matches("[A-Z]+")) {
            return -1;
        }

        long num = 0;
        long base = 1;
        // 从最后一个字符开始处理（低位到高位）
        for (int i = upperLetter.length() - 1; i >= 0; i--) {
            char ch = upperLetter.charAt(i);
            // The letter weight is ch - 'A' + 1. The countIndex shift is applied once at the end, so
            // with the error column already present, "C" gives 2 (zero-based), without it "C" gives 3,
            // which is the same column after shifting right by one.
            num += (ch - 'A' + 1) * base;
            // 更新基数为26的幂
            base *= 26;
            // 防止溢出
            if (num > Integer.MAX_VALUE) {
                return -1;
            }
        }

        return countIndex((int) num - 1);
    }
}
