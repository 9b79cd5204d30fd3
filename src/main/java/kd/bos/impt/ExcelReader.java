/*
 * Streams an .xlsx workbook through a SAX parser into a SheetHandler, one sheet at a time. read
 * copies the input to a temp file and opens it as an OPC package. It gives the handler the shared
 * strings, the styles and the set of non-blank sheet names, then iterates the sheets again and
 * hands each one to a ReaderWay. CommonReaderWay parses each named sheet and stops when the
 * handler reports interrupt. SensitiveReaderWay, chosen when isValid is true, handles only the
 * first sheet and the sheet named sensitive_fields_sheet, and never stops early.
 */
package kd.bos.impt;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * 解析excel.
 */
@SdkPublic
public class ExcelReader {
	private static final Log log = LogFactory.getLog(ExcelReader.class);

	/**
	 * Uses isValid false, so CommonReaderWay reads the sheets.
	 */
	public void read(InputStream in, SheetHandler sheetHandler) throws Exception {
		read(in, sheetHandler, false);
	}

	/**
	 * 读excel
	 * 
	 * @param in ExcelInputStream
	 * @throws Exception
	 */
	public void read(InputStream in, SheetHandler sheetHandler, boolean isValid) throws Exception {
		File tempFile = null;
		OPCPackage pkg = null;
		try {
			// The input is spooled to disk because OPCPackage.open is given a File here; the
			// finally block deletes it on every path.
			tempFile = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
			FileUtils.copyInputStreamToFile(in, tempFile);
			pkg = OPCPackage.open(tempFile);
			XSSFReader r = new XSSFReader(pkg);
			// Passing false makes getSharedStringsTable return a SharedStringsTable, which the
			// cast on the next line relies on.
			r.setUseReadOnlySharedStringsTable(false);
			sheetHandler.setSharedStringsTable((SharedStringsTable) r.getSharedStringsTable());
			sheetHandler.setStylesTable(r.getStylesTable());

			XMLReader parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
			// Secure processing is switched on, and the sheet XML may not resolve external general
			// or parameter entities.
			parser.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setContentHandler(sheetHandler);
			XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) r.getSheetsData();

			// This first pass only collects names and uses up the iterator, so a fresh one is
			// fetched before parsing.
			Set<String> sheetNames = new HashSet<>(16);
			while (sheets.hasNext()) {
				sheets.next();
				if (StringUtils.isNotBlank(sheets.getSheetName())) {
					sheetNames.add(sheets.getSheetName());
				}
			}

			sheetHandler.setSheetNames(sheetNames);
			sheets = (XSSFReader.SheetIterator) r.getSheetsData();
			ReaderWay readerWay = new CommonReaderWay(sheetHandler, parser, sheets);
			if (isValid) {
				readerWay = new SensitiveReaderWay(sheetHandler, parser, sheets);
			}
			while (sheets.hasNext()) {
				InputStream sheet = sheets.next();
				String sheetName = sheets.getSheetName();
				readerWay.handle(sheet, sheetName);
				// Asked after every sheet; with CommonReaderWay a blank-named sheet also ends the
				// loop.
				if (readerWay.interrupt(sheet, sheetName)) {
					break;
				}
			}
		} finally {
			if (pkg != null) {
				// revert closes the package without writing changes back to the temp file.
				pkg.revert();
			}
			FileSecurityUtil.safeDeleteFile(tempFile);
		}
	}

	/**
	 * Per-sheet strategy: handle parses or skips a sheet, and interrupt tells read whether to stop
	 * after it.
	 */
	interface ReaderWay {
		void handle(InputStream sheet, String sheetName) throws Exception;

		boolean interrupt(InputStream sheet, String sheetName);
	}

	class CommonReaderWay implements ReaderWay {
		protected SheetHandler sheetHandler;
		protected XMLReader parser;
		protected XSSFReader.SheetIterator sheets;

		public CommonReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
			this.sheetHandler = sheetHandler;
			this.parser = parser;
			this.sheets = sheets;
		}

		public void handle(InputStream sheet, String sheetName) throws Exception {
			InputSource sheetSource = new InputSource(sheet);
			// Takes the name from the shared iterator, which still points at the sheet just
			// returned by next; blank-named sheets are not parsed.
			if (StringUtils.isNotBlank(this.sheets.getSheetName())) {
				this.sheetHandler.setSheetName(this.sheets.getSheetName());
				Comments comments = this.sheets.getSheetComments();
				if (comments != null) {
					// Comments are registered before parsing so the handler can look them up by
					// sheet name while cells are read.
					this.sheetHandler.addSheetComments(this.sheets.getSheetName(), (CommentsTable) comments);
				}
				this.parser.parse(sheetSource);
				// Closed only when parse returns normally.
				sheet.close();
			}
		}

		public boolean interrupt(InputStream sheet, String sheetName) {
			if (StringUtils.isNotBlank(this.sheets.getSheetName())) {
				return this.sheetHandler.isInterrupt();
			}
			return true;
		}
	}

	/**
	 * Reads the first sheet plus sensitive_fields_sheet and ignores the handler's interrupt flag.
	 */
	class SensitiveReaderWay extends CommonReaderWay {
		private int count = 0;

		public SensitiveReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
			super(sheetHandler, parser, sheets);
		}

		public void handle(InputStream sheet, String sheetName) throws Exception {
			// count++ == 0 holds only on the first call, so the first sheet is parsed whatever its
			// name; every later sheet must be named sensitive_fields_sheet.
			if (this.count++ == 0) {
				try {
					super.handle(sheet, sheetName);
				} catch (KDException e) {
					ErrorCode errorCode = e.getErrorCode();
					// The NEXT_SHEET code lets the handler abandon the current sheet, and the loop
					// in read then moves on.
					if (errorCode != null && StringUtils.equals(errorCode.getCode(), "NEXT_SHEET")) {
						return;
					}
				}

			} else if (StringUtils.isNotBlank(sheetName)
					&& StringUtils.equals(sheetName, "sensitive_fields_sheet")) {
				try {
					super.handle(sheet, sheetName);
				} catch (KDException e) {
					ErrorCode errorCode = e.getErrorCode();
					if (errorCode != null && StringUtils.equals(errorCode.getCode(), "NEXT_SHEET")) {
						return;
					}
				}
			}

		}

		/**
		 * Always false, so read offers every sheet to handle.
		 */
		public boolean interrupt(InputStream sheet, String sheetName) {
			return false;
		}
	}
}
