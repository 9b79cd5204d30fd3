/*
 * Rebuilds an uploaded import workbook as a downloadable failure report. Rows arrive one at a time
 * through handleRow and are copied into a streaming SXSSF workbook; on entry-bound sheets each row
 * gains a leading column carrying its import error messages. Unbound sheets are copied cell for
 * cell and the dropdown item sheet is copied as plain text. Bound sheets whose entry had no
 * failures are skipped unless the context asks to export everything. Validations and title-row
 * comments are replayed through the other callbacks, and endDocument hides helper sheets, writes a
 * temporary file, uploads it through FileService and stores the URL on the context's logger. The
 * fields succeedSheet, cursorRowNum and isDropdownItemsSheet are reset only when a new sheet name
 * first appears, so they describe the most recently opened sheet.
 */
package kd.bos.form.plugin.importentry.insertentryrows;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.importentry.resolving.ImportEntryContext;
import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

import org.apache.commons.collections4.BidiMap;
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
import org.apache.poi.ss.usermodel.Sheet;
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

public class ImportEntryFailedSheetHandler extends SheetHandler {
    private static final Log log = LogFactory.getLog(ImportEntryFailedSheetHandler.class);
    /**
     * Characters removed from the generated file name before upload, covering ASCII and full-width
     * punctuation, spaces and line feeds.
     */
    private static final Pattern SpecCharPattern = Pattern.compile("[\n" +
            "`~!@#$%^&*()+=|{}\':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]");
    /**
     * Created lazily by the first handleRow call and set back to null in the finally block of
     * endDocument.
     */
    private SXSSFWorkbook book;
    /**
     * Cache of cell styles keyed by format, background, font color and alignment, filled only by
     * getCellStyle.
     */
    private final Map<String, CellStyle> styles = new HashMap<>();
    private static final String BOS_IMPORT = "bos-import";
    private static final String KEY_COLOR = "color";
    /**
     * Import results per entry name: the failure count decides whether a bound sheet is written,
     * while the log cache and deleted-row ranges decide what happens to each row.
     */
    private final Map<String, ImportLogger> importLoggerMap;
    /**
     * Two-way map with entry names as keys and sheet names as values; a sheet whose name is a
     * value here gets the error-column treatment.
     */
    private final BidiMap<String, String> entryNameBindSheetNames;
    private final FileService service;
    private final ImportEntryContext ctx;

    /**
     * 记录当前行数
     */
    private int cursorRowNum;

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    private ParsedRow currentRow;
    private final Map<String, SXSSFSheet> sheets = new HashMap<>();

    /**
     * True when the source sheet already reserves column 0, so the error text reuses that column
     * instead of shifting the data one column right.
     */
    private boolean hasErrorCol;


    /**
     * True when the current sheet is bound to an entry whose logger reports no failures; such a
     * sheet is only written under export-all, and countIndex then adds no error column.
     */
    private boolean succeedSheet = false;

    /**
     * Output rows more than this many rows past the title row get a short generic message instead
     * of the full log text.
     */
    private int ERR_ROW_COUNT = 5000;

    /**
     * Package-private; loads the error-row limit and sorts the deleted-row ranges before any row
     * arrives.
     */
    ImportEntryFailedSheetHandler(ImportEntryContext ctx, Map<String, ImportLogger> importLoggerMap, BidiMap<String, String> entryNameBindSheetNames, FileService service) {
        setInterrupt(false);
        this.ctx = ctx;
        this.importLoggerMap = importLoggerMap;
        this.service = service;
        this.entryNameBindSheetNames = entryNameBindSheetNames;

        SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
        Object importMaxErrCount = systemParamService.loadPublicParameterFromCache("import_max_errcount");

        // Only a numeric value above zero overrides the default, so a missing, non-numeric or zero
        // parameter keeps 5000.
        if (importMaxErrCount != null && StringUtils.isNumeric(importMaxErrCount.toString())
                && Integer.parseInt(importMaxErrCount.toString()) > 0) {
            ERR_ROW_COUNT = Integer.parseInt(importMaxErrCount.toString());
        }

        // isRowSucceed depends on this ascending order by start row, because it lets the first
        // range whose end is not below the row decide.
        importLoggerMap.values().forEach(importLogger ->
                importLogger.getDelRows().sort(Comparator.comparingInt(o -> o[0])));
    }

    private boolean isDropdownItemsSheet = false;

    /**
     * Output title row (source row 3) of each written bound sheet, kept so handleSheetComments can
     * attach comments to its cells.
     */
    private final Map<String, SXSSFRow> nameRows = new HashMap<>();

    @Override
    public void handleRow(ParsedRow row) {
        SXSSFSheet sheet = sheets.get(row.getSheetName());
        if (sheet == null) {
            if (book == null) {
                // The streaming workbook keeps at most 10000 rows per sheet in memory and flushes
                // older ones to temporary storage, which endDocument releases through dispose.
                book = new SXSSFWorkbook(10000);
            }
            sheet = book.createSheet(row.getSheetName());
            if (sheets.size() == 0) {
                sheet.setColumnWidth(0, 10000);
                //初始化对第一列的特殊适配
            }
            // 是否是添加表体行成功的数据表
            succeedSheet = entryNameBindSheetNames.containsValue(sheet.getSheetName()) &&
                    importLoggerMap.get(entryNameBindSheetNames.getKey(sheet.getSheetName())).getFailed() == 0;
            // The dropdown item sheet is recognized by its fixed name and bypasses both the error
            // handling and the styling.
            isDropdownItemsSheet = "dropdown_items_sheet".equals(row.getSheetName());

            sheets.put(row.getSheetName(), sheet);
            //设置当前行的游标
            cursorRowNum = row.getRowNum();
        }

        currentRow = row;
        int currRowNum = currentRow.getRowNum();
        // Dispatch order: the dropdown sheet first, then unbound sheets copied at their source row
        // numbers, then bound sheets only when their entry failed or export-all is on; a bound
        // sheet that matches none of these receives no rows and is left empty.
        if (isDropdownItemsSheet) {
            handleDropdownSheet(sheet, currRowNum);
            return;
        }

        // sheet不和实体一一对应 无需错误日志
        if (!entryNameBindSheetNames.containsValue(sheet.getSheetName())) {
            handleSheet(sheet, currRowNum);
        } else if (importLoggerMap.get(entryNameBindSheetNames.getKey(sheet.getSheetName())).getFailed() > 0 || ctx.getExportAll()) {
            handleWorkSheet(row, sheet, currRowNum, entryNameBindSheetNames.getKey(sheet.getSheetName()));
        }
    }

    /**
     * Writes one row of a bound sheet at cursorRowNum, adding the error-message column and
     * title-row styling, while the source row number is still used to look up the row's logs.
     */
    private void handleWorkSheet(ParsedRow row, SXSSFSheet sheet, int currRowNum, String entryName) {
        SXSSFRow curRow = getRow(sheet, cursorRowNum);
        // 获取此实体对应行logger
        ImportLogger importLogger = importLoggerMap.get(entryName);

        // Rows 0 to 2 are header rows whose hidden flag is carried over; later rows keep the
        // default visibility.
        if (currRowNum < 3) {
            curRow.setHidden(row.isHideRow());
        }

        // Row 0 decides hasErrorCol for the whole sheet: a blank column 0, or text without " # ",
        // marks a layout whose column 0 is already a spare slot.
        if (currRowNum == 0) {
            // 添加序号列
            hasErrorCol = false;
            String entityName = currentRow.get(0);
            // 主实体
            if (StringUtils.isBlank(entityName) || !entityName.contains(" # ")) {
                // 序号列需要加一
                hasErrorCol = true;
            }
        }
        // 行索引为3 的第一列插入批量操作错误原因
        int titleRowIndex = 3;
        if (currRowNum == titleRowIndex) {
            // The title row is remembered so handleSheetComments can later find the header cells
            // that comments belong to.
            SXSSFRow nameRow = getRow(sheet, cursorRowNum);
            nameRows.put(row.getSheetName(), nameRow);
            SXSSFCell cell = nameRow.createCell(0);
            // 拼接原因

            String url = "https://docs.example/knowledge/specialDetail/228886918686445824?category=228887079747323136" +
                    "&id=348494125253422848&productLineId=29&lang=" +
                    (RequestContext.get().getLang().equals(Lang.zh_CN) ? "zh-CN" : "en-US");
            // Column 0 of the title row gets the localized error-reason header followed by a help
            // line built from the language-dependent address above.
            cell.setCellValue(ResManager.loadKDString("错误原因", "BatchImportFailedSheetHandler_0", BOS_IMPORT)
                    + "\r\n" + String.format(ResManager.loadKDString("导入失败的解决办法请参考链接：%s", "BatchImportFailedSheetHandler_3", BOS_IMPORT), url));

        } else if (currRowNum > titleRowIndex) {
            // 主sheet安装标题行处理后，该滚动到下一行了。
            // 如果行成功，且不允许全量导出失败excel
            if (isRowSucceed(importLogger, currRowNum) && !ctx.getExportAll()) {
                // A successful row is left out entirely and cursorRowNum is not advanced, so the
                // next written row takes its place.
                return;
            }

            // Logs are keyed by the source row number, not by the output position.
            List<ImportLogger.ImportLog> logs = importLogger.getLogCache().get(currRowNum);

            if (logs != null && !logs.isEmpty()) {
                String mergeLogStr;
                // The limit counts output rows after the title row: with the default 5000 and the
                // title at output row 3, output rows 4 to 5003 get the full text and row 5004
                // onward the generic message.
                if (cursorRowNum - titleRowIndex <= ERR_ROW_COUNT) {
                    StringBuilder sb = new StringBuilder();
                    for (ImportLogger.ImportLog importLog : logs) {
                        sb.append(importLog).append('\n').append('\t');
                        // Each log is followed by a line break and a tab; once the text passes
                        // 4000 characters it is cut to exactly 4000 with the last three replaced
                        // by "...", and later logs are dropped, so 4012 characters become the
                        // first 3997 plus "...".
                        if (sb.length() > 4000) {
                            sb.replace(3997, 4000, "...").setLength(4000);
                            break;
                        }
                    }
                    mergeLogStr = sb.toString();
                } else {
                    mergeLogStr = ResManager.loadKDString("导入失败，请检查行数据。",
                            "BatchImportFailedSheetHandler_1", BOS_IMPORT);
                }

                SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(0);
                JSONObject styleObj = new JSONObject();
                styleObj.put(KEY_COLOR, IndexedColors.RED.getIndex());
                // The red font style comes from the shared cache, so all error cells use one style
                // object.
                cell.setCellStyle(getCellStyle(styleObj));
                cell.setCellValue(mergeLogStr);
            }
        }

        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            // 添加表体导入错误列外加一个错误列
            if (hasErrorCol && entry.getKey() == 0) {
                // When the source sheet reserves column 0, its own content is dropped so the error
                // cell written above keeps its place.
                continue;
            }
            JSONObject styleObj = currentRow.getStyles().get(entry.getKey());
            // Translates the source column to its output column, e.g. column 2 becomes 3 on a
            // failed sheet without its own column 0 slot.
            int cellIndex = countIndex(entry.getKey());
            SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(cellIndex);
            // Title-row styling changes the row's own style object, so the grey fill and red font
            // reach getCellStyle below.
            if (currRowNum == titleRowIndex) {
                // 设置标题行背景色为灰色
                styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
                // 必录项标注为红色
                if (entry.getValue().startsWith("*")) {
                    styleObj.put(KEY_COLOR, IndexedColors.RED.getIndex());
                }
                // 设置各列宽度为字段最大内容宽度
                Map<String, Object> colProperty = getColHolder().getColProperty().get(cellIndex);
                // The colWidth property is looked up by output column; when it does not parse as a
                // number, 0 is passed to calcColumnWidth together with the header text.
                double colWidth = 0;
                if (colProperty != null && NumberUtils.isParsable(String.valueOf(colProperty.get("colWidth")))) {
                    colWidth = Double.parseDouble(String.valueOf(colProperty.get("colWidth")));
                }
                int width = ImportHelper.calcColumnWidth(entry.getValue(), 0, colWidth);
                sheet.setColumnWidth(cellIndex, width);
            }

            CellStyle style = getCellStyle(styleObj);
            if (style != null) {
                cell.setCellStyle(style);
            }
            // A non-blank number format turns the value into a numeric cell when BigDecimal can
            // parse it, so "12.50" becomes 12.5, while text such as "abc" is logged and kept as a
            // string.
            String fmt = styleObj.getString("fmt");
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    cell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
                } catch (Exception e) {
                    log.error(e);
                    cell.setCellValue(entry.getValue());
                }
            } else {
                cell.setCellValue(entry.getValue());
            }
        }
        // Advances only after a row is written, keeping the output rows compact.
        cursorRowNum++;
    }

    //将源Excel中的数据，样式创建进新的DATA-SHeet
    private void handleSheet(SXSSFSheet sheet, int currRowNum) {
        // Unbound sheets keep their source row and column positions and get no error column; a
        // style is applied to every cell, with the format defaulting to text in getCellStyle.
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            JSONObject styleObj = currentRow.getStyles().get(entry.getKey());
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(entry.getKey());
            CellStyle style = getCellStyle(styleObj);
            cell.setCellStyle(style);
            String fmt = styleObj.getString("fmt");
            if (StringUtils.isNotBlank(fmt)) {
                try {
                    cell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
                } catch (Exception e) {
                    log.error(e);
                    cell.setCellValue(entry.getValue());
                }
            } else {
                cell.setCellValue(entry.getValue());
            }
        }
    }

    /**
     * 处理下拉列表sheet，不添加错误列 SXSSFCell原有cell样式 setCellType STRING
     */
    private void handleDropdownSheet(SXSSFSheet sheet, int currRowNum) {
        // Unlike the other copy paths, no cell style is applied here.
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            SXSSFCell cell = getRow(sheet, currRowNum).createCell(entry.getKey());
            // 针对下拉列表项数字1,2,3,4被识别为科学计数问题设置为字符类型
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
        }
    }

    /**
     * Column mapping: a failed sheet without its own slot shifts right by one (2 → 3), a failed
     * sheet with a slot keeps the index, a succeed sheet with a slot shifts left by one (2 → 1),
     * and a succeed sheet without one keeps it. handleSheetComments and CharsToNumber use the same
     * mapping, so it follows whichever sheet was opened last.
     */
    private int countIndex(int index) {
        if (succeedSheet) {
            if (hasErrorCol) {
                index = index - 1;
                return index;
            }
            return index;
        }
        if (hasErrorCol) {
            return index;
        }
        index = index + 1;
        return index;
    }

    /**
     * 获取单元格样式，相同的只创建一个
     */
    private CellStyle getCellStyle(JSONObject style) {
        // A missing format falls back to "@", Excel's text format.
        String fmt = (String) style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short bg = style.getShort("bg");
        Short color = style.getShort(KEY_COLOR);

        // Null values print as "null" in the key, e.g. format "@" with only a font color gives a
        // key with null in the background and alignment slots; equal combinations reuse one
        // CellStyle instead of creating a style per cell.
        String styleStr = String.format("%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
        CellStyle cellStyle = styles.get(styleStr);

        if (cellStyle == null) {
            cellStyle = book.createCellStyle();
            styles.put(styleStr, cellStyle);
            // Each style is built once per key and then shared, so changing a returned style would
            // affect every cell using that key.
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
     * Upper-cases names such as "center" to match the enum; null, or an unknown name that makes
     * valueOf throw, yields GENERAL.
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            if (align != null) {
                return HorizontalAlignment.valueOf(align.toUpperCase());
            }
            return HorizontalAlignment.GENERAL;

        } catch (Exception e) {
            log.error(e);
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * Returns true only when the row has no log entry and falls inside a deleted-row range; the
     * first range whose end is not below the row decides, and a range whose end is below its start
     * counts as open-ended from its start.
     */
    private boolean isRowSucceed(ImportLogger importLogger, int currRowNum) {
        // 如果主sheet有错误日志，则行失败
        if (importLogger.getLogCache().get(currRowNum) != null) {
            return false;
        }
        // 否者查询是否在成功的被删除区间内
        List<int[]> delRows = importLogger.getDelRows();
        // Example with ranges [4,6] and [9,3]: row 5 is true from the first range, row 7 passes
        // the first and fails the open-ended second since 7 < 9, row 10 is true, and a row no
        // range decides is false and gets written.
        for (int[] rs : delRows) {
            if (rs[1] < rs[0]) {
                return currRowNum >= rs[0];
            }

            if (currRowNum > rs[1]) {
                continue;
            }

            return currRowNum >= rs[0];
        }
        return false;
    }

    /**
     * Returns the existing output row or creates it, so the error cell and the data cells of one
     * row land in the same SXSSFRow.
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * 解析Excel整个文件结束，输出最终结果。
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        ImportLogger logger = ctx.getImportLogger();
        Set<String> sheetNames = getSheetNames();
        // The report is produced only when no sheet name remains besides the current one.
        sheetNames.remove(getSheetName());
        if (sheetNames.isEmpty()) {
            File temp = null;
            OutputStream fos = null;
            InputStream inputStream = null;
            try {
                // Sheets with no rows are collected first and removed from the highest index down,
                // so earlier removals do not shift indices still waiting to be removed.
                List<Integer> delSheet = new ArrayList<>();
                Iterator<Sheet> sheetIterator = book.sheetIterator();
                while (sheetIterator.hasNext()) {
                    Sheet next = sheetIterator.next();
                    // 获取每个 Sheet 中的最后一行索引
                    int lastRowNum = next.getLastRowNum();
                    if (lastRowNum == -1) {
                        int sheetIndex = book.getSheetIndex(next);
                        delSheet.add(sheetIndex);
                    }
                }
                for (int i = delSheet.size() - 1; i >= 0; i--) {
                    book.removeSheetAt(delSheet.get(i));
                }
                // Both streams open on the same temporary file; the upload reads the input stream
                // only after write has filled the file.
                temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
                fos = new FileOutputStream(temp);
                inputStream = new FileInputStream(temp);
                // 用来存放当前索引
                int indexDropdownItemsSheet = book.getSheetIndex("dropdown_items_sheet");
                //排序的隐藏项
                int indexBaseDataItemsSheet = book.getSheetIndex("basedata_items_sheet");
                int indexTableSheet = book.getSheetIndex("table");

                // getSheetIndex gives -1 for an absent helper sheet, so only existing ones are
                // hidden.
                if (indexDropdownItemsSheet >= 0) {
                    book.setSheetHidden(indexDropdownItemsSheet, true);
                }
                if (indexBaseDataItemsSheet >= 0) {
                    book.setSheetHidden(indexBaseDataItemsSheet, true);
                }
                if (indexTableSheet >= 0) {
                    book.setSheetHidden(indexTableSheet, true);
                }
                book.write(fos);
                // dispose releases the temporary storage used by the streaming workbook once it
                // has been written.
                book.dispose();
                LocalDate now = LocalDate.now();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMdd");
                String formattedStr = now.format(formatter);
                // The localized name pattern combines the context's list name with the current
                // date formatted as MMdd.
                String fileName = String.format(ResManager.loadKDString("导入失败_%1$s_%2$s.xlsx",
                        "BatchImportFailedSheetHandler_2", BOS_IMPORT), ctx.getListName(), formattedStr);

                // 特殊字符筛选 避免文件名出现特殊字符导致上传附件失败
                fileName = SpecCharPattern.matcher(fileName).replaceAll("");
                RequestContext rc = RequestContext.getOrCreate();
                // The storage path combines tenant, account, app and the form id plus a random
                // UUID, so repeated exports of one form get distinct paths.
                String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), ctx.getAppId(), ctx.getBillFormId() + UUID.randomUUID(), fileName);
                String url = service.upload(FileServerUtil.createFileItem(fileName, path, inputStream, FileSource.EXCEL_IMPORT));
                logger.setErrFile(UrlService.getAttachmentFullUrl(url));
            } catch (IOException e) {
                log.error(e);
                // I/O failures are logged and rethrown as a business exception; the finally block
                // still closes the workbook and streams and deletes the temporary file.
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
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
                // Clearing the sheet map and workbook lets a later handleRow start a fresh
                // workbook.
                sheets.clear();
                book = null;
                FileSecurityUtil.safeDeleteFile(temp);
            }
        }
    }


    //取消隐藏表，失败报告编辑时多出一个 dropdown_items_sheet!A1 的引用导致弹框 申请删除此验证
    @Override
    public void handleDataValidation(Set<CellValidation> cellValidations) {
        // Each validation goes to the output sheet of the same name; column letters pass through
        // CharsToNumber, which applies the current countIndex shift, and row numbers change from
        // 1-based to 0-based.
        for (CellValidation validation : cellValidations) {
            SXSSFSheet sheet = sheets.get(validation.getSheetName());
            // 取消隐藏表，失败报告编辑时多出一个 dropdown_items_sheet!A1 的引用导致弹框 申请删除此验证
            DataValidationHelper helper = sheet.getDataValidationHelper();

            String refValidation = validation.getValidation();
            // Validations with no formula, or whose list points at a broken dropdown sheet
            // reference, are not copied.
            if (refValidation == null || refValidation.endsWith("dropdown_items_sheet!#REF!")) {
                continue;
            }
            // 区间值: 点实体 : 小写v -> H2:4 , 头实体 : A3:D3

            // 取区间值没使用坐标模式的Range, 因为要兼容V->V
            String[] rangeStrs = validation.getRange().toUpperCase().split(" ");
            if (rangeStrs == null || rangeStrs.length <= 0) {
                continue;
            }
            for (String rg : rangeStrs) {
                // Each space-separated range becomes a list: "A3:D3" gives column, row, column,
                // row, and a single cell such as "H2" gives column, row.
                List<Integer> ranges = splitRange(rg.split(":"));
                int rangeSize = ranges.size();
                CellRangeAddressList addressList = null;
                // A -1 marks a column that could not be converted, so that range is skipped.
                if (ranges.contains(-1)) {
                    continue;
                }
                // Example on a failed sheet without a column 0 slot: "A3:D3" gives [1, 3, 4, 3],
                // i.e. output row 2 and columns 1 to 4, one column right of the source.
                if (rangeSize == 2) {
                    // 点实体的只需要第二个区间值作为值
                    addressList = new CellRangeAddressList(ranges.get(1) - 1,
                            ranges.get(1) - 1, ranges.get(0), ranges.get(0));
                } else if (rangeSize == 4) {
                    addressList = new CellRangeAddressList(ranges.get(1) - 1,
                            ranges.get(3) - 1, ranges.get(0), ranges.get(2));
                }

                // A list size other than 2 or 4 leaves addressList null, so nothing is added for
                // that range.
                if (addressList != null) {
                    DataValidationConstraint constraint =
                            helper.createFormulaListConstraint(validation.getValidation());
                    DataValidation dataValidation = helper.createValidation(constraint, addressList);

                    // XSSF validations and other types get opposite drop-down arrow settings, and
                    // only XSSF ones get an error box.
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

    @Override
    public void handleSheetComments(Map<String, CommentsTable> comments) {
        // Only comments on row 3, the title row, are copied, and only for sheets whose title row
        // was written by handleWorkSheet.
        int rowNum = 3;
        if (!comments.isEmpty()) {
            for (Map.Entry<String, CommentsTable> entry : comments.entrySet()) {
                String sheetName = entry.getKey();
                SXSSFSheet sheet = book.getSheet(sheetName);
                SXSSFRow row = nameRows.get(entry.getKey());
                if (row == null) {
                    continue;
                }
                SXSSFDrawing drawing = sheet.createDrawingPatriarch();
                CommentsTable commentsTable = entry.getValue();
                Iterator<CellAddress> cellAddresses = commentsTable.getCellAddresses();
                while (cellAddresses.hasNext()) {
                    CellAddress addr = cellAddresses.next();
                    // The header cell lookup and the anchor columns both use countIndex, so
                    // comments follow their columns into the shifted layout.
                    SXSSFCell cell = row.getCell(countIndex(addr.getColumn()));
                    if (cell == null) {
                        continue;
                    }
                    XSSFComment comment = commentsTable.findCellComment(addr);
                    if (comment.getRow() != rowNum) {
                        continue;
                    }
                    // The anchor spans from the shifted column to two columns right and from row 3
                    // to row 5, which sets the comment box size.
                    Comment temp = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0,
                            0, (short) countIndex(comment.getColumn()), rowNum, (short) countIndex(comment.getColumn()) + 2, 5));
                    temp.setString(comment.getString());
                    cell.setCellComment(temp);
                }
            }
            // The map is emptied once every sheet's comments have been copied.
            comments.clear();
        }

    }

    /**
     * Splits each part such as "AB12" into letters "AB" and number 12 and appends column then row;
     * the first character is always taken as a letter and scanning stops at the first character
     * outside A-Z.
     */
    private List<Integer> splitRange(String[] subRanges) {
        List<Integer> ranges = new ArrayList<>();
        try {
            for (int i = 0; i < subRanges.length; i++) {
                // j标记字符的初始位置，k为移动指针
                int j = 0, k = 1;
                int len = subRanges[i].length();
                for (; k < len; k++) {
                    char c = subRanges[i].charAt(k);
                    if (c < 'A' || c > 'Z') {
                        //当第一次出现不是字母A-Z时停止
                        break;
                    }
                }
                ranges.add(CharsToNumber(subRanges[i].substring(j, k)));
                ranges.add(Integer.parseInt(subRanges[i].substring(k)));
            }
        } catch (Exception e) {
            // A part that fails to parse ends the loop after logging, so the list may be shorter
            // or hold an odd count; the caller builds ranges only for sizes 2 and 4.
            log.error(e);
        }
        return ranges;
    }

    /**
     * Converts column letters to an output column index using base 26 with A = 1, so "AB" is 1×26
     * + 2 = 28, giving 0-based 27 before the countIndex(0) shift; null, empty or non-letter input
     * gives -1.
     */
    private int CharsToNumber(String letter) {
        if (letter == null || letter.isEmpty()) {
            return -1;
        }

        // 将字符串转换为大写，以确保处理大小写一致
        String upperLetter = letter.toUpperCase();

        // 验证字符串只包含大写字母
        if (!upperLetter.matches("[A-Z]+")) {
            return -1;
        }

        // 反向遍历输入字符串，将其转换为整数
        long num = 0;
        long base = 1;
        for (int i = upperLetter.length() - 1; i >= 0; i--) {
            char ch = upperLetter.charAt(i);
            // countIndex(0) is 1 on a failed-result sheet without an own error column, so "A" maps
            // to 1 and "AB" to 28; with an error column or on a succeed sheet it is 0 or -1,
            // and the 1-based column number is shifted once by countIndex(0) - 1 at the end.
            num += (ch - 'A' + 1) * base;
            base *= 26;

            // 防止溢出

            if (num > Integer.MAX_VALUE) {
                return -1;
            }
        }

        // When countIndex(0) is -1, on a succeed sheet with its own column 0, "A" gives -1 and
        // handleDataValidation skips that range.
        return (int) (num - 1 + countIndex(0));
    }
}
