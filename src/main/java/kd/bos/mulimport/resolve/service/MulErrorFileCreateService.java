/*
 * Builds an xlsx error workbook for a multi-entity import, uploads it to the attachment file
 * service and stores the returned URL in the shared import context. creatErrorFile writes to a
 * randomly named temp file, write adds one sheet per mapping rule, and uploadToFileService streams
 * that file up; the temp file is deleted in a finally block even when writing or uploading fails.
 * For each sheet, getDataRow rereads the original import sheet and inserts one message column at
 * startCol - 1 in every row. That column holds help text on the title row, the row's error
 * messages, or a notice for rows that matched no bill. A cell handler then styles title, message
 * and data cells.
 */
package kd.bos.mulimport.resolve.service;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.result.model.MulEntityImportResult;
import kd.bos.mulimport.stepplugin.util.MulCellStyleUtils;
import kd.bos.service.attachment.FileItemExt;
import kd.bos.service.attachment.FileSource;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;

/**
 * 多实体导入错误文件生成服务
 *
 */
public class MulErrorFileCreateService extends AbstractImportResolveService {

    private static final Log log = LogFactory.getLog(MulErrorFileCreateService.class);
    /**
     * Read per instance from the JVM temp directory property; the workbook is written here before
     * upload.
     */
    private final String TEMP_DIR = System.getProperty("java.io.tmpdir");

    private static final String BOS_IMPORT = "bos-import";

    /**
     * Import results keyed by unique entity key; writeSheet looks up each rule's result here and
     * getDataRow dereferences it, so each rule's key needs an entry.
     */
    private final Map<String, MulEntityImportResult> entityImportResult;

    public MulErrorFileCreateService(MulImportContext mulImportContext, Map<String, MulEntityImportResult> entityImportResult) {
        super(mulImportContext);
        this.entityImportResult = entityImportResult;
    }

    /**
     * 生成错误文件
     */
    public void creatErrorFile() {
        // Declared outside the try so the finally block can delete the file; FilenameUtils.getName
        // keeps only the name part, so the file sits directly under the temp directory.
        File errorFile = null;
        try {
            // 在临时目录创建错误信息文件
            errorFile = new File(TEMP_DIR, FilenameUtils.getName("errorFile" + UUID
                .randomUUID().toString().replace("-", "") + ".xlsx"));
            // IOExceptions during writing are logged inside write and do not stop the upload step.
            write(errorFile, mulImportContext.getMulImportDataMappingRuleList());
            // 上传
            uploadToFileService(errorFile);
        } finally {
            // 安全删除
            FileSecurityUtil.safeDeleteFile(errorFile);
        }
    }

    /**
     * 写入异常错误信息到导入文件中
     */
    private void write(File errorFile, List<MulImportDataMappingRule> dataMappingRuleList) {
        // Try-with-resources closes the writer before the stream, in reverse declaration order, so
        // the workbook is flushed into the file; sheets are written in the order of the rule list.
        try (FileOutputStream fos = new FileOutputStream(errorFile);
             ExcelWriter excelWriter = EasyExcel.write(fos).build()) {
            for (MulImportDataMappingRule rule : dataMappingRuleList) {
                // 写入sheet
                writeSheet(excelWriter, rule.getDataSheetIndex(), rule.getDataSheetName(), rule);
            }
        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * Uploads under a name built from the import file name and today's date; an IOException is
     * logged and setErrorFileUrl is not called.
     */
    private void uploadToFileService(File errorFile) {
        try (FileInputStream in = new FileInputStream(errorFile)) {
            String fileName = mulImportContext.getFileName();
            // 获取当前日期
            LocalDate currentDate = LocalDate.now();
            // 定义日期格式为MMdd
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMdd");
            String formattedDate = currentDate.format(formatter);
            // 导入文件名拼接日期作为错误文件名称
            // ---取导入文件名称格式
            String prefix = fileName.substring(0, fileName.lastIndexOf('.'));
            String suffix = fileName.substring(fileName.lastIndexOf('.'));
            // The import file name must contain a dot, or lastIndexOf returns -1 and substring
            // throws. Example: orders.xlsx with formattedDate 0315 gives prefix orders and suffix
            // .xlsx, which the localized pattern joins as 导入失败-orders-0315.xlsx.
            String errorFileName = String.format(
                ResManager.loadKDString("导入失败-%1$s-%2$s%3$s", "MulImportStepPlugin_32", BOS_IMPORT),
                prefix, formattedDate, suffix);
            // 上传文件
            FileItem fileItem = createFileItem(errorFileName, generatePath(errorFileName), in,
                FileSource.EXCEL_MUL_IMPORT);
            // The path from generatePath holds a fresh UUID folder, so uploads with the same
            // display name get different paths.
            String errorFileUrl = FileServiceFactory.getAttachmentFileService().upload(fileItem);
            // 把错误文件地址放上下文对象中
            mulImportContext.setErrorFileUrl(errorFileUrl);
        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * 写入sheet
     */
    private void writeSheet(ExcelWriter excelWriter, int sheetIndex, String sheetName,
                            MulImportDataMappingRule rule) {
        // startRow and startCol are 1-based; the anonymous handler captures them so styling knows
        // where the title row and the message column are.
        int startRow = rule.getStartRow();
        int startCol = rule.getStartCol();
        // 构造数据
        List<List<String>> dataRow = getDataRow(sheetIndex, startRow, startCol,
            entityImportResult.get(rule.getCurrentUniqueEntityKey()));

        // 重定义单元格显示
        WriteSheet writeSheet = EasyExcel.writerSheet(sheetIndex, sheetName).registerWriteHandler(
            new CellWriteHandler() {
                @Override
                public void afterCellDispose(CellWriteHandlerContext context) {
                    // Called once per written cell, after its cell data exists, so style changes
                    // here apply to that cell.
                    cellStyleSetting(context, startRow, startCol);
                }
            }).build();
        // 写入
        excelWriter.write(dataRow, writeSheet);
    }

    /**
     * Example with startRow 3 and startCol 2: message column index 1, title row index 2. Cell
     * (2,4) is a data-column title and gets grey fill. Cell (2,0) gets white fill and left
     * alignment. Cell (5,1) gets error styling from MulCellStyleUtils. Rows above the title in
     * columns up to 1 keep only the common style.
     */
    private void cellStyleSetting(CellWriteHandlerContext context, int startRow, int startCol) {
        // 写excel需要，减一后从0开始
        int msgColIndex = startCol - 1;
        int curColIndex = context.getColumnIndex();
        int curRowIndex = context.getRowIndex();
        // 单元格和单元格样式
        WriteCellData<?> cellData = context.getFirstCellData();
        WriteCellStyle style = cellData.getOrCreateStyle();

        // 设置公共样式
        MulCellStyleUtils.setCommonStyle(style);

        // 1. 信息列之后的数据列
        if (curColIndex > msgColIndex) {
            // 列标题行填充灰色
            if (curRowIndex == startRow - 1) {
                style.setFillPatternType(FillPatternType.SOLID_FOREGROUND);
                style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            }
            // Data columns never reach the message-column rules below.
            return;
        }
        // 2. 信息列及之前的列标题
        if (curRowIndex == startRow - 1) {
            // 左对齐
            style.setFillForegroundColor(IndexedColors.WHITE.getIndex());
            style.setHorizontalAlignment(HorizontalAlignment.LEFT);
        }
        // 3.错误数据处理
        if (curRowIndex > startRow - 1) {
            // 错误行和正常行
            MulCellStyleUtils.setErrorColStyle(style, context, curColIndex);
        }
    }

    /**
     * 构造导入文件数据
     */
    private List<List<String>> getDataRow(int sheetIndex, int startRow, int startCol,
                                          MulEntityImportResult importResult) {

        // 获取每一行的异常
        Map<Integer, List<String>> rowErrorInfos = importResult.getRowErrorInfos();
        // 获取全部数据行
        Set<Integer> totalRowIndexs = importResult.getTotalRowsIndex();
        // 获取转换后，真正写入单据行的数据
        List<Integer> covertRowIndexs = importResult.getCovertRowsIndex();
        // Rows that are in the result but were not converted into bill data are those with no
        // matching bill; they get a fixed notice below.
        List<Integer> ignoreRowsIndex = totalRowIndexs.stream()
            .filter(totalRowIndex -> !covertRowIndexs.contains(totalRowIndex))
            .collect(Collectors.toList());
        //查询导入文件转导入数据
        List<Map<Integer, String>> totalRow = readExcelSheetFromStart2End(ExcelTypeEnum.XLSX,
            sheetIndex, 0, 0, Integer.MAX_VALUE);

        // 将解析得到所有的导入数据
        List<List<String>> dataRows = new ArrayList<>(totalRow.size());

        // curIndex is the 0-based position in totalRow and the key into rowErrorInfos and
        // ignoreRowsIndex, so the sheet has to be read from row 0 as above.
        int curIndex = 0;
        for (Map<Integer, String> row : totalRow) {
            // Cell values are taken in the row map's iteration order; the message cell is later
            // inserted by position into this list.
            List<String> rowData = new ArrayList<>(row.values());

            // 用log列的信息
            String msgInfo = "";

            // 处理下帮助信息
            if (curIndex + 1 == startRow) {
                // On the column-title row (1-based startRow) the message cell holds localized help
                // text.
                msgInfo = ResManager.loadKDString("导入失败的解决办法请参考链接：https://docs.example"
                        + "/knowledge/specialDetail/228886918686445824?category=228887079747323136&id=348494125253422848&productLineId=29",
                    "MulErrorFileCreateService_0", BOS_IMPORT);
            }

            // Error messages replace the help text; each one is followed by CRLF, so messages a
            // and b give "a\r\nb\r\n".
            if (rowErrorInfos.containsKey(curIndex)) {
                List<String> importLogs = rowErrorInfos.get(curIndex);
                StringBuilder sb = new StringBuilder();
                for (String importLog : importLogs) {
                    sb.append(importLog).append("\r\n");
                }
                msgInfo = sb.toString();
            }

            // Checked last, so the no-bill notice wins over any error list for the same row.
            if (ignoreRowsIndex.contains(curIndex)) {
                msgInfo = ResManager.loadKDString("无法找到对应系统单据，请检查同一张单的单据头、单据体和子单据体数据关联字段值是否保持一致。",
                    "MulImportConvertService_7", BOS_IMPORT);
            }

            // 添加前先处理，单元格内容长度不能超过上限
            if (msgInfo.length() >= 32767) {
                log.debug(
                    "kd.bos.mulimport.resolve.service.MulErrorFileCreateService.getDataRow -- msgInfo ===" + msgInfo);
                // 32767 characters is the Excel cell text limit; the full text is logged at debug
                // level, then cut to 32764 characters plus three dots, exactly 32767.
                msgInfo = msgInfo.substring(0, 32764) + "...";
            }
            // parse的时候正常应该是不存在这个问题 但是以防万一
            if (CollectionUtils.isNotEmpty(rowData) && rowData.size() > startCol - 1) {
                // Inserting at startCol - 1 shifts the original cells from there one place right;
                // startCol 2 puts the message at index 1 and the old index-1 cell at index 2. Rows
                // of size startCol - 1 or less are added without a message cell.
                rowData.add(startCol - 1, msgInfo);
            }
            dataRows.add(rowData);
            curIndex++;
        }

        return dataRows;
    }

    /**
     * 生成上传路径
     */
    private String generatePath(String fileName) {
        // Path parts come from the current request's tenant and account; the file name passes
        // through replaceSpeSymbol before it is joined to the UUID folder.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        return FileNameUtils.getAttachmentFileName(tenantId, accountId, "mulimport",
            uuid + '/' + AttachmentServiceHelper.replaceSpeSymbol(fileName));
    }

    /**
     * 创建上传文件
     */
    private FileItem createFileItem(String fileName, String path, InputStream in,
                                    FileSource fileSource) {
        // The upload reads this stream, so it has to stay open until upload returns, which the
        // caller's try-with-resources provides; the flag allows a new file when the path already
        // exists.
        FileItemExt fileItem = new FileItemExt(fileName, path, in);
        fileItem.setSource(fileSource);
        fileItem.setCreateNewFileWhenExists(true);
        return fileItem;
    }

}
