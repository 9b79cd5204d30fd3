/*
 * Turns an ExportWriterFormat, a map from sheet name to rows of strings, into an in-memory xlsx
 * workbook and uploads it. Calls must follow init, write, flush, close: init creates the workbook
 * that write fills and flush saves, and close releases it. Entry sheets get column widths and red
 * mandatory names. The helper sheets are hidden and serve as sources for dropdown lists on the
 * entry sheets.
 */
package kd.bos.form.exportentry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportHelper;
import kd.bos.service.attachment.FileSource;
import kd.bos.svc.util.FileServerUtil;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.util.FileNameUtils;

/**
 * 按 ExportWriterFormat 生成单据体引入模板的 Excel，并上传到附件服务器。
 * 用法：init、write、flush，最后 close。
 */
public class ImportEntryModelExporter {

	private static final String MUST_INPUT_MARK = "*";
	// 字段名称行
	private static final int NAME_ROW = 2;
	// 字段标识行
	private static final int KEY_ROW = 3;
	// 下拉列表作用到的最后一行
	private static final int MAX_DATA_ROW = 5003;
	// 不是分录的页：table 与下拉选项页
	private static final List<String> HELPER_SHEETS = Arrays.asList("table", "dropdown_items_sheet",
			"basedata_items_sheet");

	private final ExportWriterFormat format;
	private XSSFWorkbook book;

	public ImportEntryModelExporter(ExportWriterFormat format) {
		this.format = format;
	}

	/**
	 * 新建工作簿；option 为导出选项，模板下载时为 null
	 */
	public void init(Map<String, Object> option) {
		// The option is not read; every call replaces any earlier workbook with an empty one.
		this.book = new XSSFWorkbook();
	}

	/**
	 * 把各 sheet 的行写入工作簿，必录字段名称标红；下拉选项页的各列作为同标识列的下拉列表，
	 * 选项页与 table 页隐藏
	 */
	public void write() {
		CellStyle mustInputStyle = book.createCellStyle();
		Font redFont = book.createFont();
		redFont.setColor(IndexedColors.RED.getIndex());
		mustInputStyle.setFont(redFont);
		for (Map.Entry<String, List<List<String>>> sheetFormat : format.getSheets().entrySet()) {
			Sheet sheet = book.createSheet(sheetFormat.getKey());
			// Every sheet not in the helper list counts as an entry sheet.
			boolean entrySheet = !HELPER_SHEETS.contains(sheetFormat.getKey());
			List<List<String>> rows = sheetFormat.getValue();
			for (int r = 0; r < rows.size(); r++) {
				Row row = sheet.createRow(r);
				List<String> cells = rows.get(r);
				for (int c = 0; c < cells.size(); c++) {
					String text = cells.get(c);
					Cell cell = row.createCell(c);
					cell.setCellValue(text);
					// Only the field name row sets column widths and colors names starting with *
					// red.
					if (r == NAME_ROW && entrySheet) {
						sheet.setColumnWidth(c, ImportHelper.calcColumnWidth(text == null ? "" : text, 0));
						if (text != null && text.startsWith(MUST_INPUT_MARK)) {
							cell.setCellStyle(mustInputStyle);
						}
					}
				}
			}
		}
		// Dropdowns are added only after all sheets exist, because the validations go onto entry
		// sheets created in the loop above.
		for (String helper : HELPER_SHEETS) {
			int index = book.getSheetIndex(helper);
			if (index < 0) {
				continue;
			}
			addDropdowns(helper, format.getSheets().get(helper));
			book.setSheetHidden(index, true);
		}
	}

	/**
	 * 选项页每列（第 0 行为列标识）作为各分录页中该标识列数据行的下拉列表
	 */
	private void addDropdowns(String helper, List<List<String>> rows) {
		if (rows.isEmpty()) {
			return;
		}
		List<String> itemKeys = rows.get(0);
		for (int c = 0; c < itemKeys.size(); c++) {
			// last ends as the index of the lowest row holding a non-null value in column c. Rows
			// may be shorter than the header row, hence the size check.
			int last = 0;
			for (int r = 1; r < rows.size(); r++) {
				if (rows.get(r).size() > c && rows.get(r).get(c) != null) {
					last = r;
				}
			}
			// A column with no key, or with no option below its header, gets no dropdown.
			if (itemKeys.get(c) == null || last == 0) {
				continue;
			}
			String colName = CellReference.convertNumToColString(c);
			// The reference is one-based: options in column B at zero-based rows 1 to 3 give
			// 'dropdown_items_sheet'!$B$2:$B$4.
			String formula = "'" + helper + "'!$" + colName + "$2:$" + colName + "$" + (last + 1);
			for (Map.Entry<String, List<List<String>>> sheetFormat : format.getSheets().entrySet()) {
				List<List<String>> sheetRows = sheetFormat.getValue();
				if (HELPER_SHEETS.contains(sheetFormat.getKey()) || sheetRows.size() <= KEY_ROW) {
					continue;
				}
				// The list goes to the entry sheet column whose key row holds the same key; sheets
				// without a key row were skipped above.
				int col = sheetRows.get(KEY_ROW).indexOf(itemKeys.get(c));
				if (col < 0) {
					continue;
				}
				Sheet sheet = book.getSheet(sheetFormat.getKey());
				DataValidationHelper helperOfSheet = sheet.getDataValidationHelper();
				// The validation covers zero-based rows 4 to 5003, which are the 5000 data rows
				// below the key row.
				DataValidation validation = helperOfSheet.createValidation(
						helperOfSheet.createFormulaListConstraint(formula),
						new CellRangeAddressList(KEY_ROW + 1, MAX_DATA_ROW, col, col));
				sheet.addValidationData(validation);
			}
		}
	}

	/**
	 * 保存为 “fileName.xlsx” 上传，返回文件路径
	 */
	public String flush(MainEntityType entityType, String fileName) {
		File temp = null;
		try {
			temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
			try (OutputStream out = new FileOutputStream(temp)) {
				book.write(out);
			}
			String name = fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx";
			RequestContext ctx = RequestContext.getOrCreate();
			// The entity name plus a random UUID gives each upload its own path.
			String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), entityType.getAppId(),
					entityType.getName() + UUID.randomUUID(), name);
			FileService service = FileServiceFactory.getAttachmentFileService();
			try (InputStream in = new FileInputStream(temp)) {
				return service.upload(FileServerUtil.createFileItem(name, path, in, FileSource.EXCEL_IMPORT));
			}
		} catch (IOException e) {
			// I/O failures are rethrown as KDBizException, with the exception text as the message.
			throw new KDBizException(e, new ErrorCode("", e.toString()));
		} finally {
			// The temp file is removed after both success and failure; if deletion fails, it is
			// left for removal at JVM exit.
			if (temp != null && !temp.delete()) {
				temp.deleteOnExit();
			}
		}
	}

	public void close() {
		if (book != null) {
			try {
				book.close();
			} catch (IOException e) {
				// 关闭内存中的工作簿不会失败
			}
			// Clearing the field makes a second close do nothing.
			book = null;
		}
	}
}
