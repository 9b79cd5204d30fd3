/*
 * Builds preview data for a multi-entity import from chosen sheets of the uploaded xlsx, then
 * caches it as JSON in the form's page cache. cacheShowData passes handleRowData to
 * resolveXlsxForPreview, which registers one read listener per PreviewResolveParam and reads all
 * those sheets with one reader. Head rows set the shown head values and the head link value. Entry
 * rows whose link value matches are added with their own link values, and sub-entry rows matching
 * an entry value are attached under that entry. previewContext is the state shared by these steps,
 * so head params have to come before entry params and entry params before sub-entry params.
 */
package kd.bos.mulimport.resolve.service;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.read.metadata.ReadSheet;
import com.alibaba.excel.read.metadata.holder.ReadRowHolder;
import com.alibaba.excel.support.ExcelTypeEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.context.MulImportPreviewContext;
import kd.bos.mulimport.resolve.listerer.FiveParamFunction;
import kd.bos.mulimport.resolve.model.MulImportFile;
import kd.bos.mulimport.resolve.model.MulImportResolveTypeEnum;
import kd.bos.mulimport.resolve.model.MulPreviewRowData;
import kd.bos.mulimport.resolve.model.PreviewResolveParam;

import org.apache.commons.collections4.MapUtils;

public class MulImportPreviewResolveService extends AbstractImportResolveService {

    /**
     * Page cache key under which the serialized preview is stored.
     */
    public static final String CACHE_KEY_SHOW_DATA = "cache_key_show_data";

    private MulImportPreviewContext previewContext;
    private static Log log = LogFactory.getLog(MulImportPreviewResolveService.class);

    public MulImportPreviewResolveService(MulImportContext context,
                                          MulImportPreviewContext previewContext) {
        super(context);
        this.previewContext = previewContext;
    }

    public void cacheShowData(List<PreviewResolveParam> previewResolveParams) {
        // 数据获取
        try {
            // An ExcelAnalysisException reaching here is logged at debug level only, and caching
            // still goes ahead with what was gathered.
            resolveXlsxForPreview(this::handleRowData,previewResolveParams);
        } catch (ExcelAnalysisException e) {
            log.debug("MulImportPreviewResolveService resolve end");
        }

        // 缓存数据
        IPageCache pageCache = this.mulImportContext.getView().getPageCache();
        pageCache.put(CACHE_KEY_SHOW_DATA, SerializationUtils.toJsonString(this.previewContext.getBillShowData()));
    }

    public void resolveXlsxForPreview(
            FiveParamFunction<ReadRowHolder, Integer, List<Integer>, Integer, Integer> handleFunction,
            List<PreviewResolveParam> previewResolveParams) {
        List<ReadSheet> readSheetList = new ArrayList<>(previewResolveParams.size());
        for (PreviewResolveParam previewResolveParam  : previewResolveParams) {
            String dataSheetName = previewResolveParam.getDataSheetName();
            int dataSheetIndex = previewResolveParam.getDataSheetIndex();
            List<Integer> colIndexs = previewResolveParam.getColIndexs();
            int startRow = previewResolveParam.getStartRow();
            int nodeType = previewResolveParam.getNodeType();
            int parentContactFieldCol = previewResolveParam.getParentContactFieldCol();
            int subContactFieldCol = previewResolveParam.getSubContactFieldCol();

            // Each listener captures its own param's values, so one reader can route rows of
            // several sheets to different node-type handling.
            ReadSheet readSheet = EasyExcelFactory.readSheet(dataSheetIndex, dataSheetName)
                    .registerReadListener(new AnalysisEventListener<Map<Integer, String>>() {


                        @Override
                        public void invoke(Map<Integer, String> row, AnalysisContext analysisContext) {
                            ReadRowHolder readRowHolder = analysisContext.readRowHolder();
                            // A head sheet gives only the row whose 0-based index equals startRow,
                            // the first row after the startRow rows skipped by headRowNumber;
                            // startRow 2 treats rows 0 and 1 as header and previews row 2.
                            if(nodeType == MulImportResolveTypeEnum.HEAD.getType() && readRowHolder.getRowIndex().intValue() == startRow) {
                                handleFunction.accept(readRowHolder, nodeType, colIndexs, parentContactFieldCol, subContactFieldCol);
                            }
                            if(nodeType == MulImportResolveTypeEnum.ENTRY.getType()) {
                                MulPreviewRowData billShowData = MulImportPreviewResolveService.this.previewContext.getBillShowData();
                                // The size is checked before adding, so up to 11 entry previews
                                // can be stored before entry rows are ignored.
                                if(billShowData.getContactShowData().size() <= 10) {
                                    handleFunction.accept(readRowHolder, nodeType, colIndexs, parentContactFieldCol, subContactFieldCol);
                                }
                            }

                            if(nodeType == MulImportResolveTypeEnum.SUB_ENTRY.getType()) {
                                // Sub-entry rows are all forwarded; the per-entry limit is applied
                                // in convertSubEntryData.
                                handleFunction.accept(readRowHolder, nodeType, colIndexs, parentContactFieldCol, subContactFieldCol);
                            }

                        }

                        @Override
                        public void doAfterAllAnalysed(AnalysisContext analysisContext) {
                        }
                    }).headRowNumber(startRow).build();
            readSheetList.add(readSheet);
        }

        // 读取文件内容 Excel文件解析
        try (MulImportFile file = new MulImportFile(getMulImportContext().getExcelPath(), true)) {
            // 创建一个 ExcelReader 实例
            ExcelReader excelReader = EasyExcelFactory.read(file.getInputStream())
                    // 指定文件类型
                    .excelType(ExcelTypeEnum.XLSX)
                    // 读取完成后自动关闭流
                    .autoCloseStream(true)
                    .build();

            // 开始读取 Excel 文件中的数据
            excelReader.read(readSheetList);
            // 关闭资源
            excelReader.finish();
        } catch (Exception e) {
            // Failures while opening or reading the file are logged, not thrown, so cacheShowData
            // still caches what was collected.
            log.error("[MulImport Failed:]" + e);
        }
    }

    /**
     * Sends a non-empty row to the converter for its node type; a row of any other type is
     * ignored.
     */
    private void handleRowData(ReadRowHolder readRowHolder, int nodeType, List<Integer> colIndexs, int parentContactFieldCol, int subContactFieldCol) {
        // 获取当前行的数据
        Map<Integer, String> row = (Map<Integer, String>)readRowHolder.getCurrentRowAnalysisResult();
        // 空行校验
        if(MapUtils.isEmpty(row)) {
            return;
        }
        if(nodeType == MulImportResolveTypeEnum.HEAD.getType()) {
            convertHeadData(row, colIndexs, subContactFieldCol);
            return;
        }
        if(nodeType == MulImportResolveTypeEnum.ENTRY.getType()) {
            convertEntryData(row, colIndexs, parentContactFieldCol, subContactFieldCol);
            return;
        }
        if(nodeType == MulImportResolveTypeEnum.SUB_ENTRY.getType()) {
            convertSubEntryData(row, colIndexs, parentContactFieldCol);
        }

    }

    /**
     * Head values are appended in colIndexs order, with null for a column missing from the row; a
     * negative subContactFieldCol leaves headContactVal unchanged.
     */
    private void convertHeadData(Map<Integer, String> row, List<Integer> colIndexs, int subContactFieldCol) {
        List<String> showDatas = genRowVal(row, colIndexs);
        MulPreviewRowData rowDataModel = previewContext.getBillShowData();
        rowDataModel.getShowData().addAll(showDatas);

        // 处理导入视图
        boolean hasContactField = subContactFieldCol >= 0 ;
        if(hasContactField) {
            String contactVal = row.get(subContactFieldCol);
            previewContext.setHeadContactVal(contactVal);
        }

    }


    /**
     * 将与单据头关联字段值一致的单据体行加入预览数据
     */
    private void convertEntryData(Map<Integer, String> row, List<Integer> colIndexs, int parentContactFieldCol, int subContactFieldCol) {
        // 获取不到联系字段
        if(parentContactFieldCol < 0) {
            return;
        }
        // row.get gives null when the row has no cell at that index.
        String contactValue = row.get(parentContactFieldCol);
        String headContactVal = previewContext.getHeadContactVal();
        // 联系字段相等的情况下，数据才填充到导入视图中
        if(!StringUtils.equals(headContactVal,contactValue)) {
            return;
        }
        List<String> colDatas = genRowVal(row, colIndexs);
        // 空行校验 excel中有空行 但是不能加到数据集合
        if(colDatas.size() == 0) {
            return;
        }
        MulPreviewRowData previewRowData = previewContext.getBillShowData();
        List<MulPreviewRowData> contactShowData = previewRowData.getContactShowData();
        // Each entry preview keeps its own link value so convertSubEntryData can find it when
        // attaching sub-rows.
        contactShowData.add(new MulPreviewRowData(colDatas,row.get(subContactFieldCol)));
        // 处理导入视图
        if(subContactFieldCol >= 0) {
            // 记录实体关联字段值
            String contactFieldCol = row.get(subContactFieldCol);
            // Kept in a set so sub-entry rows can test membership; duplicate link values collapse
            // into one.
            previewContext.getEntryContactVal().add(contactFieldCol);
        }

    }

    private void convertSubEntryData(Map<Integer, String> row, List<Integer> colIndexs, int parentContactFieldCol) {
        // 获取不到联系字段
        if(parentContactFieldCol < 0) {
            return;
        }
        String contactValue = row.get(parentContactFieldCol);
        // 联系字段相等的情况下，数据才填充到导入视图中
        Set<String> entryContactVal = previewContext.getEntryContactVal();
        if(!entryContactVal.contains(contactValue)) {
            return;
        }
        List<String> colDatas = genRowVal(row, colIndexs);
        // 空行校验
        if(colDatas.size() == 0) {
            return;
        }
        MulPreviewRowData billShowData = previewContext.getBillShowData();
        // 遍历录入视图找到录入数据装载到录入数据对象上
        List<MulPreviewRowData> contactShowDatas = billShowData.getContactShowData();
        for (MulPreviewRowData contactShowData : contactShowDatas) {

            // 子单据体预览数据超过上限时停止
            if(contactShowData.getContactShowData().size() > 5 ) {
                return;
            }
            if(!StringUtils.equals(contactShowData.getContactVal(), contactValue)) {
                continue;
            }
            // A sub-row is added under each entry whose link value matches, so entries sharing a
            // link value each get a copy.
            contactShowData.getContactShowData().add(new MulPreviewRowData(colDatas));
        }
    }

    /**
     * 从excel中根据colIndexs解析出数据
     */
    private List<String> genRowVal(Map<Integer, String> row, List<Integer> colIndexs) {
        // Values follow the colIndexs order, and missing cells appear as null, so the list length
        // always equals colIndexs.size().
        List<String> showDatas = new ArrayList<>(colIndexs.size());
        for (Integer colIndex : colIndexs) {
            String showData = row.get(colIndex);
            showDatas.add(showData);
        }
        return  showDatas;
    }


}
