/*
 * Reads .xlsx entry-import files through a SAX SheetHandler in two modes. read parses the sheets
 * named in entryNames, or every sheet when the list is empty, and stops once the handler reports
 * interrupt. readForEntryValid parses every sheet and resets the given ImportEntryValid before
 * each one. Both spool the input to a temp file and call getSheets to give the handler shared
 * strings, styles and sheet names. They use getParser for a SAX reader bound to the handler,
 * filter sheets with dealWithSheets, and revert the package and delete the temp file in finally.
 */
package kd.bos.impt;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.importentry.model.ImportEntryValid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ExcelReaderForEntry {
	private static final Log log = LogFactory.getLog(ExcelReaderForEntry.class);

	public void readForEntryValid(InputStream in, ImportEntryValid importEntryValid, SheetHandler sheetHandler)
			throws Exception {
		File tempFile = null;
		OPCPackage pkg = null;
		try {
			tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
			FileUtils.copyInputStreamToFile(in, tempFile);
			pkg = OPCPackage.open(tempFile);
			XSSFReader.SheetIterator sheets = getSheets(sheetHandler, pkg);
			XMLReader parser = getParser(sheetHandler);
			while (sheets.hasNext()) {
				InputStream sheet = sheets.next();
				InputSource sheetSource = new InputSource(sheet);
				if (StringUtils.isNotBlank(sheets.getSheetName())) {
					// An empty list sets no name filter, so only dropdown_items_sheet is skipped
					// in this mode.
					if (dealWithSheets(sheetHandler, sheets, new ArrayList<>())) {
						continue;
					}
					// One ImportEntryValid serves the whole workbook, so its sequence and
					// error-column flag are reset before each sheet.
					importEntryValid.setValidSeq(0);
					importEntryValid.setHasErrorCol(false);
					try {
						parser.parse(sheetSource);
					} catch (KDBizException e) {
						// The nextSheet code lets the handler abandon the rest of a sheet and move
						// on; any other KDBizException is logged and rethrown, ending the read.
						if (StringUtils.equals("nextSheet", e.getErrorCode().getCode())) {
							continue;
						}
						log.error(e);
						throw e;
					} finally {
						// Runs on every path, including continue and rethrow, so each parsed sheet
						// stream is closed.
						sheet.close();
					}

				}
			}
		} finally {
			if (pkg != null) {
				pkg.revert();
			}
			FileSecurityUtil.safeDeleteFile(tempFile);
		}
	}

	// 处理drop down sheet 和 指定分录名的sheet
	private boolean dealWithSheets(SheetHandler sheetHandler, XSSFReader.SheetIterator sheets, List<String> entryNames) {
		// Returns true to skip a sheet: dropdown_items_sheet always, and any sheet missing from a
		// non-empty entryNames; for example, [entry1] skips a sheet named entry2.
		if (StringUtils.equals("dropdown_items_sheet", sheets.getSheetName())) {
			return true;
		}
		// 如果分录名集合不为空且sheet名不在分录名集合中, 说明不是本次导入的分录, 跳过读取
		if (!entryNames.isEmpty() && !entryNames.contains(sheets.getSheetName())) {
			return true;
		}
		// Only sheets that will be parsed reach this point, so the handler's current name and
		// comments match the sheet about to be parsed.
		sheetHandler.setSheetName(sheets.getSheetName());
		Comments comments = sheets.getSheetComments();
		if (comments != null) {
			sheetHandler.addSheetComments(sheets.getSheetName(), (CommentsTable) comments);
		}
		return false;
	}

	/**
	 * 读excel
	 * 
	 * @param in
	 *            ExcelInputStream
	 * @throws Exception
	 */
	public void read(List<String> entryNames, InputStream in, SheetHandler sheetHandler) throws Exception {
		File tempFile = null;
		OPCPackage pkg = null;
		try {
			tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
			FileUtils.copyInputStreamToFile(in, tempFile);
			pkg = OPCPackage.open(tempFile);
			XSSFReader.SheetIterator sheets = getSheets(sheetHandler, pkg);
			XMLReader parser = getParser(sheetHandler);
			while (sheets.hasNext()) {
				InputStream sheet = sheets.next();
				InputSource sheetSource = new InputSource(sheet);
				if (StringUtils.isNotBlank(sheets.getSheetName())) {
					if (dealWithSheets(sheetHandler, sheets, entryNames)) {
						continue;
					}
					parser.parse(sheetSource);
					// Closed only after a normal parse, and interrupt is checked after each parsed
					// sheet so the loop can stop early.
					sheet.close();
					if (sheetHandler.isInterrupt()) {
						break;
					}
				}
			}
		} finally {
			if (pkg != null) {
				pkg.revert();
			}
			FileSecurityUtil.safeDeleteFile(tempFile);
		}
	}

	/**
	 * Uses up one iterator just to collect the non-blank sheet names, then returns a fresh
	 * iterator from getSheetsData for the caller's parsing pass.
	 */
	private XSSFReader.SheetIterator getSheets(SheetHandler sheetHandler, OPCPackage pkg) throws Exception {
		XSSFReader r = new XSSFReader(pkg);
		// false makes the shared strings a SharedStringsTable, as the cast requires.
		r.setUseReadOnlySharedStringsTable(false);
		sheetHandler.setSharedStringsTable((SharedStringsTable) r.getSharedStringsTable());
		sheetHandler.setStylesTable(r.getStylesTable());
		XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();
		Set<String> sheetNames = new HashSet<>(16);
		while (sheets.hasNext()) {
			sheets.next();
			if (StringUtils.isNotBlank(sheets.getSheetName())) {
				sheetNames.add(sheets.getSheetName());
			}
		}
		sheetHandler.setSheetNames(sheetNames);
		sheets = (XSSFReader.SheetIterator) r.getSheetsData();
		return sheets;
	}

	private XMLReader getParser(SheetHandler sheetHandler) throws Exception {
		// Creates the JDK's internal Xerces SAX parser by class name, with secure processing on
		// and external entities off.
		XMLReader parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
		parser.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setContentHandler(sheetHandler);
		return parser;
	}

	/**
	 * Returns a new instance on each call; this reader keeps no reference to it.
	 */
	public ImportEntryValid getImportEntryValid() {
		return new ImportEntryValid();
	}

}
