package kd.bos.form.exportentry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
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

	private final ExportWriterFormat format;
	private XSSFWorkbook book;

	public ImportEntryModelExporter(ExportWriterFormat format) {
		this.format = format;
	}

	/**
	 * 新建工作簿；option 为导出选项，模板下载时为 null
	 */
	public void init(Map<String, Object> option) {
		this.book = new XSSFWorkbook();
	}

	/**
	 * 把各 sheet 的行写入工作簿，必录字段名称标红
	 */
	public void write() {
		CellStyle mustInputStyle = book.createCellStyle();
		Font redFont = book.createFont();
		redFont.setColor(IndexedColors.RED.getIndex());
		mustInputStyle.setFont(redFont);
		for (Map.Entry<String, List<List<String>>> sheetFormat : format.getSheets().entrySet()) {
			Sheet sheet = book.createSheet(sheetFormat.getKey());
			List<List<String>> rows = sheetFormat.getValue();
			for (int r = 0; r < rows.size(); r++) {
				Row row = sheet.createRow(r);
				List<String> cells = rows.get(r);
				for (int c = 0; c < cells.size(); c++) {
					String text = cells.get(c);
					Cell cell = row.createCell(c);
					cell.setCellValue(text);
					if (r == NAME_ROW) {
						sheet.setColumnWidth(c, ImportHelper.calcColumnWidth(text == null ? "" : text, 0));
						if (text != null && text.startsWith(MUST_INPUT_MARK)) {
							cell.setCellStyle(mustInputStyle);
						}
					}
				}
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
			String path = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(), entityType.getAppId(),
					entityType.getName() + UUID.randomUUID(), name);
			FileService service = FileServiceFactory.getAttachmentFileService();
			try (InputStream in = new FileInputStream(temp)) {
				return service.upload(FileServerUtil.createFileItem(name, path, in, FileSource.EXCEL_IMPORT));
			}
		} catch (IOException e) {
			throw new KDBizException(e, new ErrorCode("", e.toString()));
		} finally {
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
			book = null;
		}
	}
}
