/*
 * Base class for Excel import resolvers that share one MulImportContext. The constructor makes
 * sure a local copy of the uploaded workbook exists, and the helpers then read that file through
 * EasyExcel or the POI SAX event API. readExcelFile streams every mapped sheet to a
 * caller-supplied row handler, while the other helpers fetch header rows, a bounded row range or
 * the sheet list, or test whether the file has any rows. Each helper reopens the file at the
 * context's excel path, so getBatchSheetHead, which deletes that file when it finishes, has to be
 * the last read.
 */
package kd.bos.mulimport.resolve.service;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.excel.support.ExcelTypeEnum;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.XMLConstants;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.watermark.IWatermarkHandler;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.listerer.LimitExcelReadListener;
import kd.bos.mulimport.resolve.listerer.ThreeParamFunction;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportFile;
import kd.bos.mulimport.resolve.utils.MulImportConvertUtils;
import kd.bos.mulimport.stepplugin.util.MulImportStepPluginUtil;
import kd.bos.util.CollectionUtils;
import kd.bos.util.SecurityUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;

import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class AbstractImportResolveService implements IMulImportResolveService {

    /**
     * Shared with subclasses; the constructor may fill in its excel path, which every read method
     * relies on.
     */
    protected MulImportContext mulImportContext;

    private static final Log log = LogFactory.getLog(AbstractImportResolveService.class);

    public AbstractImportResolveService(MulImportContext mulImportContext) {
        this.mulImportContext = mulImportContext;
        // Downloads only when no local path is set yet, so a context that already holds a path is
        // reused and no second copy is made.
        if (StringUtils.isEmpty(mulImportContext.getExcelPath())) {
            String fileUrl = mulImportContext.getFileUrl();
            // A random UUID with its dashes removed gives each download its own file name in the
            // watermark temp directory, and getName keeps the result a bare file name.
            File file = new File(IWatermarkHandler.TEMP_DIR, FilenameUtils.getName("mulExcel" + UUID.randomUUID().toString().replace("-", "")));
            String excelPath = file.getPath();
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                FileServiceFactory.getAttachmentFileService().download(fileUrl, fileOutputStream, null);
                // Set only after the download returns, so if the download throws, the context
                // keeps its empty path.
                this.mulImportContext.setExcelPath(excelPath);
            } catch (FileNotFoundException e) {
                // Only a failure to create the output file becomes a business error; other
                // exceptions from the download propagate unchanged.
                throw new KDBizException(ResManager.loadKDString("无法获取文件流", "BOS_IMPORT_16", BOS_IMPORT));
            } finally {
                // Runs on both success and failure, so the stream is closed before any reader
                // opens the file.
                FileSecurityUtil.safeClose(fileOutputStream);
            }
        }
    }

    /**
     * 读取excel文件
     *
     * @param excelTypeEnum           excel类型
     * @param handleDataFunction      数据处理方法
     */
    protected void readExcelFile(ExcelTypeEnum excelTypeEnum, ThreeParamFunction<Map<Integer, String>, MulImportDataMappingRule, Integer> handleDataFunction) {
        // Builds one ReadSheet per mapping rule, each with its own listener bound to that rule,
        // then reads them all in a single pass over the file.
        List<MulImportDataMappingRule> mulImportDataMappingRuleList = mulImportContext.getMulImportDataMappingRuleList();
        // excel中数据所属的sheet
        List<ReadSheet> readSheetList = new ArrayList<>(mulImportDataMappingRuleList.size());
        for (MulImportDataMappingRule mulImportDataMappingRule : mulImportDataMappingRuleList) {
            int dataSheetIndex = mulImportDataMappingRule.getDataSheetIndex();
            String dataSheetName = mulImportDataMappingRule.getDataSheetName();
            // Used as headRowNumber, so the first startRow rows of the sheet count as header and
            // only later rows reach invoke; for example, startRow 2 skips rows 0 and 1, and data
            // starts at row index 2.
            int headRowNumber = mulImportDataMappingRule.getStartRow();
            ReadSheet readSheet = EasyExcelFactory.readSheet(dataSheetIndex, dataSheetName)
                    .registerReadListener(new AnalysisEventListener<Map<Integer, String>>() {
                        @Override
                        public void invoke(Map<Integer, String> map, AnalysisContext analysisContext) {
                            // EasyExcel counts this index from zero across the whole sheet, header
                            // rows included, so it points back to the row's real position.
                            Integer curRowIndex = analysisContext.readRowHolder().getRowIndex();
                            // 记录数据总行数
                            MulImportConvertUtils.getEntityImportResult(mulImportContext, mulImportDataMappingRule.getCurrentUniqueEntityKey()).getTotalRowsIndex().add(curRowIndex);
                            // The row is recorded before the handler runs, so it is counted even
                            // if the handler throws on it.
                            handleDataFunction.accept(map, mulImportDataMappingRule, curRowIndex);
                        }

                        @Override
                        public void doAfterAllAnalysed(AnalysisContext analysisContext) {
                        }
                    }).headRowNumber(headRowNumber).build();
            readSheetList.add(readSheet);
        }

        try (MulImportFile file = new MulImportFile(mulImportContext.getExcelPath(), false)) {
            ExcelReader excelReader = EasyExcelFactory.read(file.getInputStream()).excelType(excelTypeEnum).build();
            excelReader.read(readSheetList);
            excelReader.finish();
        } catch (Exception e) {
            log.error("[MulImport：read file failed]" + e);
            // Any read failure, including one raised inside the row handler, is logged and
            // rethrown unchecked, which aborts the whole read.
            throw new RuntimeException(e);
        }
    }


    /**
     * 读取excel 单个sheet从开始行到结束行的数据
     *
     * @param excelTypeEnum 文件类型
     * @param sheetNo       sheetNo
     * @param startRow      startRow
     * @param startCol      startCol
     * @param endRow        endRow
     * @return data
     */
    protected List<Map<Integer, String>> readExcelSheetFromStart2End(ExcelTypeEnum excelTypeEnum, int sheetNo, int startRow, int startCol, int endRow) {
        // An empty or inverted range returns an empty list without opening the file; for example,
        // startRow 5 with endRow 5 reads nothing.
        if (endRow <= startRow) {
            return new ArrayList<>(1);
        }
        // No headRowNumber is set on this sheet, so EasyExcel's default delivers the first row as
        // a head row; the listener keeps head rows and data rows apart, and mergeData joins them
        // again.
        LimitExcelReadListener limitExcelReadListener = new LimitExcelReadListener(startRow, startCol, endRow, Integer.MAX_VALUE, false);
        ReadSheet readSheet = EasyExcelFactory.readSheet(sheetNo).registerReadListener(limitExcelReadListener).build();
        try (MulImportFile file = new MulImportFile(mulImportContext.getExcelPath(), false)) {
            ExcelReader excelReader = EasyExcelFactory.read(file.getInputStream()).excelType(excelTypeEnum).autoCloseStream(true).build();
            // Lets blank rows reach the listener, so row positions inside the range stay aligned
            // with the sheet.
            excelReader.analysisContext().readWorkbookHolder().setIgnoreEmptyRow(false);
            excelReader.read(readSheet);
            excelReader.finish();
        } catch (ExcelAnalysisException excelAnalysisException) {
            // 抛出ExcelAnalysisException说明已读完
            return mergeData(limitExcelReadListener.getHeadList(), limitExcelReadListener.getDataList());
        } catch (Exception ex) {
            // Other failures are only logged; the method still returns whatever rows the listener
            // gathered, which may be none.
            log.error("[多实体多页签导入：读取起始结束行错误]" + ex);
        }

        return mergeData(limitExcelReadListener.getHeadList(), limitExcelReadListener.getDataList());
    }

    /**
     * Puts head rows first and data rows after them, giving one list in sheet order; neither input
     * list is changed.
     */
    private List<Map<Integer, String>> mergeData(List<Map<Integer, String>> headList, List<Map<Integer, String>> dataList) {
        List<Map<Integer, String>> totalRow = new ArrayList<>();
        totalRow.addAll(headList);
        totalRow.addAll(dataList);
        return totalRow;
    }

    /**
     * 读取excel 单个sheet头
     *
     * @param excelTypeEnum 文件类型
     * @param sheetNo       sheetNo
     * @param startRow      startRow
     * @param startCol      startCol
     * @return 表头数据
     */
    public List<Map<Integer, String>> readExcelSheetGetHead(ExcelTypeEnum excelTypeEnum, int sheetNo, int startRow, int startCol) {
        LimitExcelReadListener limitExcelReadListener = new LimitExcelReadListener(startRow, startCol, 1, Integer.MAX_VALUE);
        // headRowNumber(startRow) makes the first startRow rows arrive as head rows, which is the
        // only list this method returns; data rows are dropped.
        ReadSheet readSheet = EasyExcelFactory.readSheet(sheetNo).registerReadListener(limitExcelReadListener).headRowNumber(startRow).build();
        try (MulImportFile file = new MulImportFile(mulImportContext.getExcelPath(), false)) {
            ExcelReader excelReader = EasyExcelFactory.read(file.getInputStream()).excelType(excelTypeEnum).autoCloseStream(true).build();
            excelReader.read(readSheet);
            excelReader.finish();
        } catch (ExcelAnalysisException excelAnalysisException) {
            // 抛出ExcelAnalysisException说明已读完
            return limitExcelReadListener.getHeadList();
        } catch (Exception ex) {
            log.error("[MulImport：read start or end line failed]" + ex);
        }

        // Reached on normal completion or after a logged failure; either way the caller gets the
        // head rows collected so far.
        return limitExcelReadListener.getHeadList();
    }

    /**
     * Returns the workbook's sheets, or null when the reader could not be built, so callers must
     * handle null.
     */
    public List<ReadSheet> listSheets() {
        ExcelReader excelReader = null;
        try (MulImportFile file = new MulImportFile(mulImportContext.getExcelPath(), false)) {
            excelReader = EasyExcel.read(file.getInputStream()).build();
        } catch (Exception e) {
            log.error("[MulImport：read sheets failed]" + e);
        }

        if (excelReader == null) {
            return null;
        }
        try {
            // The finally block finishes the reader even if listing the sheets throws.
            return excelReader.excelExecutor().sheetList();
        } finally {
            excelReader.finish();
        }
    }

    @Override
    public MulImportContext getMulImportContext() {
        return mulImportContext;
    }

    /**
     * 判断sheet 是否全部为空
     *
     * @param readSheetList sheetList
     * @return 是否为空
     */
    public boolean fileIsEmpty(List<ReadSheet> readSheetList) {
        // A null or empty sheet list counts as an empty file.
        if (CollectionUtils.isEmpty(readSheetList)) {
            return true;
        }
        ReadListener<Object> readListener = new AnalysisEventListener<Object>() {

            @Override
            public void invoke(Object data, AnalysisContext context) {
                // Throwing on the first delivered row stops the read at once, and the catch below
                // turns that into false.
                throw new ExcelAnalysisException("not empty");
            }

            @Override
            public void doAfterAllAnalysed(AnalysisContext context) {

            }
        };
        ExcelReader excelReader = null;
        try (MulImportFile file = new MulImportFile(mulImportContext.getExcelPath(), true)) {
            // The file is always parsed as XLSX, and any exception here, not only the one thrown
            // by the listener, also yields false.
            excelReader = EasyExcelFactory.read(file.getInputStream()).excelType(ExcelTypeEnum.XLSX).autoCloseStream(true).registerReadListener(readListener).build();
            excelReader.read(readSheetList);
        } catch (Exception e) {
            return false;
        } finally {
            if (excelReader != null) {
                excelReader.finish();
            }
        }
        // Reached only when every listed sheet was read without delivering a single row.
        return true;
    }

    /**
     * 批量获取sheet 头
     *
     * @param sheetInfos sheetInfos
     * @return map sheetHead
     */
    public Map<Integer, Map<Integer, String>> getBatchSheetHead(Map<Integer, Integer> sheetInfos) {
        // sheetInfos maps a sheet value, which is turned into a sheet name through the view, to
        // the header row number, which is matched as startRow - 1 against the parsed row number;
        // the result maps the same key to that sheet's header cells.
        Map<Integer, Map<Integer, String>> sheetHeadMap = new HashMap<>(sheetInfos.size());
        OPCPackage pkg = null;
        try {
            pkg = OPCPackage.open(mulImportContext.getExcelPath());
            XSSFReader xssfReader = new XSSFReader(pkg);
            xssfReader.setUseReadOnlySharedStringsTable(false);
            SharedStringsTable sharedStringsTable = (SharedStringsTable) xssfReader.getSharedStringsTable();
            StylesTable stylesTable = xssfReader.getStylesTable();
            // The SAX parser runs with secure processing on and external general and parameter
            // entities off, so the sheet XML cannot pull in outside entities.
            XMLReader parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
            parser.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,true);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This first pass over the iterator only gathers the non-blank sheet names that each
            // handler is given.
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
            Set<String> sheetNames = new HashSet<>(16);
            while (sheets.hasNext()) {
                sheets.next();
                if (StringUtils.isNotBlank(sheets.getSheetName())) {
                    sheetNames.add(sheets.getSheetName());
                }
            }
            // The name pass has used up the iterator, so a fresh one is fetched before the sheets
            // are read.
            sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
            for (Map.Entry<Integer, Integer> sheetInfo : sheetInfos.entrySet()) {
                // A new handler for each entry captures that entry, so each sheet's header lands
                // under its own key.
                SheetHandler sheetHandler = new SheetHandler() {
                    @Override
                    public void handleRow(ParsedRow row) {
                        //获取单个sheet头
                        Map<Integer, String> currentSheetHead = handleDataRow(row, sheetInfo.getValue());
                        if (null != currentSheetHead) {
                            sheetHeadMap.put(sheetInfo.getKey(), currentSheetHead);
                            // Throws as soon as the header row is stored, to stop parsing the rest
                            // of the sheet; rows before it return null and parsing goes on.
                            throw new RuntimeException();
                        }
                    }
                };
                sheetHandler.setSheetNames(sheetNames);
                sheetHandler.setSharedStringsTable(sharedStringsTable);
                sheetHandler.setStylesTable(stylesTable);
                parser.setContentHandler(sheetHandler);
                String sheetName = MulImportStepPluginUtil.getSheetNameByValue(this.getMulImportContext().getView(), sheetInfo.getKey());
                new MulImportExcelReader().read(parser, sheetName, sheets);
            }
        } catch (Exception e) {
            // Any failure is logged, and the entries filled in so far are returned.
            log.error("getBatchSheetHead parse failed:", e);
        } finally {
            // Deletes the local workbook before releasing the package, so no read through this
            // context's path can follow this call.
            deleteExcel();
            if (pkg != null) {
                // POI's revert closes the package without writing any changes back.
                pkg.revert();
            }
        }
        return sheetHeadMap;
    }

    private Map<Integer, String> handleDataRow(SheetHandler.ParsedRow row, int startRow) {
        // Only the row whose number equals startRow - 1 matches, and every other row yields null;
        // for example, startRow 3 matches parsed row 2.
        if (row.getRowNum() == startRow - 1) {
            Map<Integer, String> data = row.getData();
            Map<Integer, String> repDta = new HashMap<>();
            int maxKey = 0;
            for (Map.Entry<Integer, String> entry : data.entrySet()) {
                maxKey = Math.max(maxKey, entry.getKey());
            }
            // Map keys are distinct, so with column keys starting at 0, a highest key equal to
            // size - 1 means no gaps, and the row is returned as it is.
            if (maxKey == data.size() - 1) {
                return data;
            } else {
                // Otherwise every column up to the highest is filled in, with gaps and blank cells
                // set to null; for example, {0:"A", 2:"C"} has maxKey 2 and size 2 and becomes
                // {0:"A", 1:null, 2:"C"}, while an empty row gives {0:null}.
                for (int i = 0; i <= maxKey; i++) {
                    if (StringUtils.isBlank(data.get(i))) {
                        repDta.put(i, null);
                    } else {
                        repDta.put(i, data.get(i));
                    }
                }

                return repDta;
            }

        }
        return null;
    }


    public void deleteExcel() {
        // Normalizes the stored path and rebuilds it from its directory and file-name parts before
        // deleting the file.
        FileSecurityUtil.safeDeleteFile(new File(FilenameUtils.getFullPath(SecurityUtils.normalize(this.mulImportContext.getExcelPath())), FilenameUtils.getName(SecurityUtils.normalize(this.mulImportContext.getExcelPath()))));
    }

}
