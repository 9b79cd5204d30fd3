/*
 * Parses the sheet with a given name from an xlsx workbook through a SAX parser whose content
 * handler must be a SheetHandler. read walks the sheet iterator. For each sheet whose name
 * matches, CommonReaderWay parses it with the handler and then asks the handler whether to stop.
 * Any exception is logged and ends the read.
 */
package kd.bos.mulimport.resolve.service;

import java.io.InputStream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 多实体模型导入excel解析
 */
public class MulImportExcelReader {

    private static final Log log = LogFactory.getLog(MulImportExcelReader.class);

    public void read(XMLReader parser, String sheetName, XSSFReader.SheetIterator sheets) {
        try {
            // If the parser holds another kind of handler, this cast throws and the catch below
            // logs it.
            SheetHandler sheetHandler = (SheetHandler) parser.getContentHandler();
            // 创建读取方式
            ReaderWay readerWay = new CommonReaderWay(sheetHandler, parser, sheets);
            while (sheets.hasNext()) {
                InputStream sheet = sheets.next();
                // Only sheets with the requested name are parsed; other sheet streams are passed
                // over.
                if (sheets.getSheetName().equals(sheetName)) {
                    readerWay.handle(sheet, sheetName);
                    if (readerWay.interrupt(sheet, sheetName)) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            log.error("MulImportExcelReader parse failed:", e);
        }
    }

    /**
     * 读入数据方式
     */
    interface ReaderWay {

        /**
         * 对数据处理操作
         */
        void handle(InputStream sheet, String sheetName) throws Exception;

        /**
         * 是否终止解析
         */
        boolean interrupt(InputStream sheet, String sheetName);
    }

    /**
     * 常规的方式 一sheet一解析
     */
    static class CommonReaderWay implements ReaderWay {

        protected SheetHandler sheetHandler;
        protected XMLReader parser;
        protected XSSFReader.SheetIterator sheets;

        public CommonReaderWay(SheetHandler sheetHandler, XMLReader parser,
                XSSFReader.SheetIterator sheets) {
            this.sheetHandler = sheetHandler;
            this.parser = parser;
            this.sheets = sheets;
        }

        @Override
        public void handle(InputStream sheet, String sheetName) throws Exception {
            InputSource sheetSource = new InputSource(sheet);
            // Parsing happens only when the iterator reports a non-blank sheet name; the handler
            // gets the name before parsing so its callbacks can use it, and the stream is closed
            // only on this path.
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                sheetHandler.setSheetName(sheets.getSheetName());
                parser.parse(sheetSource);
                sheet.close();
            }
        }

        @Override
        public boolean interrupt(InputStream sheet, String sheetName) {
            // A blank sheet name counts as a stop signal, so read returns at once.
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                return sheetHandler.isInterrupt();
            }
            return true;
        }
    }
}
