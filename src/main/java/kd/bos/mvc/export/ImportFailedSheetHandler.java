/*
 * Builds an error report workbook while an import file is streamed row by row: failed rows are
 * copied along with their error messages, and the result is uploaded when parsing ends. handleRow
 * runs once per parsed row. Row 0 must arrive first, since it creates the workbook and sheet that
 * later rows and handleDataValidation write to. Every copied row shifts its cells one column to
 * the right, leaving column 0 for the error text. endDocument writes the workbook, stores it
 * through the file service and records its URL on the import logger.
 */
package kd.bos.mvc.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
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

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.xml.sax.SAXException;

@Deprecated
public class ImportFailedSheetHandler extends SheetHandler {
	private final static Log log = LogFactory.getLog(ImportFailedSheetHandler.class);
	private static final String BOS_FORM_MVC = "bos-form-mvc";

	private SXSSFWorkbook book;
	private SXSSFSheet sheet;

	private CellStyle redStyle;
	private CellStyle titleStyle;
	private CellStyle redTitleStyle;
	private ImportLogger importLogger;
	private final FileService service;
	private final String appid;
	private final String billFormId;
	private final String billFormName;
	/**
	 * Next row index in the output sheet; it advances only for rows that are copied, so skipped
	 * rows leave no gaps.
	 */
	private int cursorRowNum;
	private ParsedRow currentRow;

	/**
	 * Maps a joined error text to the 0-based output row where that text first appeared.
	 */
	private final Map<String, Integer> logsHash = new HashMap<>();

	public ParsedRow getCurrentRow() {
		return currentRow;
	}

	public void setCurrentRow(ParsedRow currentRow) {
		this.currentRow = currentRow;
	}

	ImportFailedSheetHandler(String appid, String billFormId, String billFormName, ImportLogger importLogger,
			FileService service) {
		this.appid = appid;
		this.billFormId = billFormId;
		this.billFormName = billFormName;
		this.importLogger = importLogger;
		this.service = service;
		// delRows holds [start, end) row ranges of saved records. isRowSucceed needs them ordered
		// by start, because it decides on the first range the row has not yet passed.
		importLogger.getDelRows().sort(((o1, o2) -> {
			return o1[0] - o2[0];
		}));
	}

	@Override
	public void handleRow(ParsedRow row) {
		this.currentRow = row;
		int currRowNum = row.getRowNum();
		// Rows above 2 are data and row 2 is the field header that gains the "错误原因" column. Row 0
		// sets up the workbook before it is copied, and row 1 is copied with no extra handling.
		if (currRowNum > 2) {
			if (isRowSucceed(importLogger.getDelRows(), currRowNum)) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			List<ImportLogger.ImportLog> logs = (List) importLogger.getLogCache().get(currRowNum);
			// A failed row with no logged messages is still copied, with column 0 left empty.
			if (logs != null && !logs.isEmpty()) {
				sb.setLength(0);
				for (ImportLogger.ImportLog log : logs) {
					sb.append(log.toString());
					sb.append("\n\t");
				}
				String mergeLogStr = sb.toString();
				// A row whose joined messages match an earlier failed row gets "同第%s行" with that
				// row's 1-based output row number instead. This also replaces the messages held in the
				// logger cache.
				if (logsHash.containsKey(mergeLogStr)) {
					mergeLogStr = String.format(ResManager.loadKDString("同第%s行", "ImportFailedSheetHandler_0", BOS_FORM_MVC),
							logsHash.get(mergeLogStr) + 1);
					logs.clear();
					logs.add(new ImportLogger.ImportLog(mergeLogStr));
				} else {
					logsHash.put(mergeLogStr, cursorRowNum);
				}
				SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(0);
				if (redStyle == null) {
					redStyle = book.createCellStyle();
					Font font = book.createFont();
					font.setColor(IndexedColors.RED.getIndex());
					redStyle.setFont(font);
				}
				cell.setCellStyle(redStyle);
				cell.setCellValue(mergeLogStr);
			}
		} else if (currRowNum == 2) {
			SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(0);
			cell.setCellValue(ResManager.loadKDString("错误原因", "ImportFailedSheetHandler_1", BOS_FORM_MVC));
		} else if (currRowNum == 0) {
			// The streaming workbook keeps 1000 rows in memory and spills older rows to compressed
			// temporary files.
			book = new SXSSFWorkbook(1000);
			book.setCompressTempFiles(true);
			sheet = book.createSheet("sheet1");
			sheet.setColumnWidth(0, 10000);
		}

		for (Map.Entry<Integer, String> entry : getCurrentRow().getData().entrySet()) {
			SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(entry.getKey() + 1);
			if (currRowNum == 2) {
				// 设置表头颜色
				if (entry.getValue().startsWith("*")) {
					if (redTitleStyle == null) {
						redTitleStyle = book.createCellStyle();
						redTitleStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
						redTitleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
						Font font = book.createFont();
						font.setColor(IndexedColors.RED.getIndex());
						redTitleStyle.setFont(font);
					}
					cell.setCellStyle(redTitleStyle);
				} else {
					if (titleStyle == null) {
						titleStyle = book.createCellStyle();
						titleStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
						titleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					}
					cell.setCellStyle(titleStyle);
				}
				// Width is measured in 1/256 of a character: a 4-byte header such as "Code" gives
				// 4*2*160 = 1280, about 5 characters. The byte count uses the platform's default
				// charset, so multibyte headers come out wider.
				sheet.setColumnWidth(entry.getKey() + 1, entry.getValue().getBytes().length * 2 * 160);
			}
			cell.setCellValue(entry.getValue());
		}
		cursorRowNum++;
	}

	/**
	 * 判断行是否成功的标准 遍历所有的行删除行；判断位置是在删除行的范围内，且是后面的数据行错误的原因 或者在行数小于删除行的起始行
	 */
	private boolean isRowSucceed(List<int[]> delRows, int currRowNum) {
		for (int[] rs : delRows) {
			// An end below the start marks a range with no end, in which every row from the start
			// onward succeeds.
			if (rs[1] < rs[0]) {
				return currRowNum >= rs[0];
			}
			// A range ends before its end row, where the next record begins. With ranges [3,5)
			// and [8,10), row 4 succeeds; row 5 or 6 meets [8,10) and fails since 6 < 8; row 12
			// passes all ranges and fails.
			if (currRowNum >= rs[1]) {
				continue;
			}
			return currRowNum >= rs[0];
		}
		return false;
	}

	public SXSSFRow getRow(SXSSFSheet sheet, int r) {
		SXSSFRow row = sheet.getRow(r);
		if (row == null) {
			row = sheet.createRow(r);
		}
		return row;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		// The file is named with the form name and the current month and day, then saved to the
		// temporary file cache. It is read back from there for the upload, under a path built from
		// the tenant, account, app and the form id plus a random UUID.
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
			book.write(os);
			byte[] data = os.toByteArray();
			TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
			LocalDate now = LocalDate.now();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMdd");
			String formattedStr = now.format(formatter);
			String fileName = String.format(ResManager.loadKDString("导入失败_%1$s_%2$s.xlsx", "ImportFailedSheetHandler_3", "bos-import"),
					this.billFormName, formattedStr);
			String url = tempFile.saveAsUrl(fileName, data, data.length);
			RequestContext ctx = RequestContext.getOrCreate();
			String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), this.appid,
					this.billFormId + UUID.randomUUID(), fileName);
			url = this.service.upload(
					FileServerUtil.createFileItem(fileName, path, tempFile.getInputStream(url), FileSource.EXCEL_IMPORT));
			importLogger.setErrFile(UrlService.getAttachmentFullUrl(url));
		} catch (IOException e) {
			// I/O failures while writing or storing the file are rethrown as a business exception.
			throw new KDBizException(e, new ErrorCode("", e.toString()));
		} finally {
			// The workbook's temporary files are deleted and its references dropped whether or not
			// the upload worked; a failure while closing is only logged.
			try {
				if (book != null) {
					book.dispose();
					book.close();
				}
			} catch (IOException e) {
				log.error(e);
			}
			this.sheet = null;
			this.book = null;
			this.importLogger = null;
		}
	}

	@Override
	public void handleDataValidation(Set<CellValidation> cellValidations) {
		// Each validation is a comma-separated list of allowed values applied to space-separated
		// cell areas, where the -1 split limit keeps empty items. Columns are shifted by one to
		// match the error column, and rows are kept as given.
		DataValidationHelper helper = sheet.getDataValidationHelper();
		for (CellValidation validation : cellValidations) {
			String[] items = validation.getValidation().split(",", -1);
			for (String range : validation.getRange().split(" ")) {
				AreaReference ref = new AreaReference(range, SpreadsheetVersion.EXCEL2007);
				CellRangeAddressList addressList = new CellRangeAddressList(ref.getFirstCell().getRow(),
						ref.getLastCell().getRow(), ref.getFirstCell().getCol() + 1, ref.getLastCell().getCol() + 1);
				DataValidationConstraint constraint = helper.createExplicitListConstraint(items);
				DataValidation dataValidation = helper.createValidation(constraint, addressList);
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
