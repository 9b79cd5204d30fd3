/*
 * Converts one Excel cell string into a value on a data entity property, and records row-level
 * errors against the import result of the entity that owns the property. The factory builds one
 * converter per property and sets the shared import context on it. An init overload then binds the
 * current row holder and the sheet mapping, the output data and, optionally, the column mapping
 * and the cell, after which setValue writes the value. Subclasses override setValue and reuse the
 * row, cell and mapping accessors and addErrorInfo, which needs the context set and the row holder
 * bound because it reads the row index.
 */
package kd.bos.mulimport.resolve.convert;

import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.read.metadata.holder.ReadRowHolder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.TextProp;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulImportConvertData;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;
import kd.bos.mulimport.result.model.MulEntityImportResult;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 字段赋值转化器
 *
 */
public class MulImportPropConvert implements IMulImportPropConvert {
    /**
     * Protected so subclasses can read it directly; setValue depends on its type, and addErrorInfo
     * uses its parent entity type to choose which import result receives the error.
     */
    protected IDataEntityProperty property;
    private MulImportContext mulImportContext;
    // 当前sheet页的映射信息
    private MulImportDataMappingRule curSheetInfo;
    // 需要导入的数据
    private MulImportConvertData convertedData;
    // excel字段列mapping关系
    private MulImportPropColMapping propColMapping;
    // 读取excel行信息
    private ReadRowHolder readRowHolder;
    // excel读取的单元格信息
    private ReadCellData<Object> cellData;
    /**
     * Resource group passed to ResManager.loadKDString for the error messages built here and in
     * the subclasses.
     */
    protected static final String BOS_IMPORT = "bos-import";

    public MulImportPropConvert(IDataEntityProperty property) {
        this.property = property;
    }

    /**
     * 初始化变量
     * @param readRowHolder 从excel读取的行信息
     * @param dataMappingRule 当前sheet页的映射信息
     * @param convertedData 最终要导入的数据
     */

    public void init(ReadRowHolder readRowHolder, MulImportDataMappingRule dataMappingRule, MulImportConvertData convertedData) {
        this.readRowHolder = readRowHolder;
        setCurSheetInfo(dataMappingRule);
        setConvertedData(convertedData);
    }

    /**
     * 初始化变量
     * @param readRowHolder 从excel读取的行信息
     * @param dataMappingRule 当前sheet页的映射信息
     * @param convertedData 最终要导入的数据
     * @param propColMapping 字段的定义信息
     */

    public void init(ReadRowHolder readRowHolder, MulImportDataMappingRule dataMappingRule, MulImportConvertData convertedData, MulImportPropColMapping propColMapping) {
        this.init(readRowHolder, dataMappingRule, convertedData);
        this.setPropColMapping(propColMapping);
    }

    /**
     * 初始化变量
     * @param readRowHolder 从excel读取的行信息
     * @param dataMappingRule 当前sheet页的映射信息
     * @param convertedData 最终要导入的数据
     * @param propColMapping 字段的定义信息
     * @param cellData excel读取的单元格信息
     */

    public void init(ReadRowHolder readRowHolder, MulImportDataMappingRule dataMappingRule, MulImportConvertData convertedData, MulImportPropColMapping propColMapping, ReadCellData<Object> cellData) {
        // Each wider init overload delegates to the narrower one and then sets one more field, so
        // calling this five-argument form binds all five values.
        this.init(readRowHolder, dataMappingRule, convertedData, propColMapping);
        this.cellData = cellData;
    }

    /**
     * 设置给实体设置属性值
     * @param data 当前要赋值的数据包
     * @param value 给属性赋的excel导入的值
     */

    @Override
    public void setValue(DynamicObject data, String value) {
        // 如果当前值为空，直接返回
        if (StringUtils.isBlank(value)) {
            // Blank cells leave the property untouched rather than writing null or a default.
            return;
        }
        //校验数据范围
        if ((property instanceof TextProp) && !((TextProp)property).checkScope(value)) {
            String errorMsgKey = "“%1$s”值为“%2$s”，不符合映射的实体字段“%3$s”长度范围为[%4$s,%5$s]的要求。";
            String errorName = ResManager.loadKDString(errorMsgKey, "MulImportPropConvert_0", BOS_IMPORT);
            addErrorInfo(String.format(errorName, getPropColMapping().getColName(), value, getProperty().getDisplayName().getLocaleValue(), ((TextProp)property).getMinLenth(), ((TextProp)property).getMaxLenth()));
            return;
        }
        // Commons BeanUtils converts the string to the property's Java type before the write, e.g.
        // "12" becomes the Integer 12 when the property type is Integer.
        property.setValueFast(data, ConvertUtils.convert(value, property.getPropertyType()));
    }

    /**
     * 记录单格式数据错误
     *
     * @param errorMsg 错误信息
     */
    protected void addErrorInfo(String errorMsg) {
        // Import results are kept per entity level, so the message lands under the header, entry
        // or subentry that owns this property; the result map must already hold that key.
        MulEntityImportResult entityImportResult = this.mulImportContext.getEntityImportResult().get(getImportResultKey(property.getParent()));
        entityImportResult.recodeErrorInfo(getExcelRowIndex(), errorMsg);
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public MulImportContext getMulImportContext() {
        return mulImportContext;
    }

    public void setMulImportContext(MulImportContext mulImportContext) {
        this.mulImportContext = mulImportContext;
    }

    public Map<Integer, String> getCurRowData() {
        // Unchecked cast: the row analysis result is treated as a map from column index to cell
        // text, and those are the same indexes used as keys in the sheet's column mapping.
        return (Map<Integer, String>) this.readRowHolder.getCurrentRowAnalysisResult();
    }

    public MulImportDataMappingRule getCurSheetInfo() {
        return curSheetInfo;
    }

    public void setCurSheetInfo(MulImportDataMappingRule curSheetInfo) {
        this.curSheetInfo = curSheetInfo;
    }

    public MulImportConvertData getConvertedData() {
        return convertedData;
    }

    public void setConvertedData(MulImportConvertData convertedData) {
        this.convertedData = convertedData;
    }

    public MulImportPropColMapping getPropColMapping() {
        return propColMapping;
    }

    public void setPropColMapping(MulImportPropColMapping propColMapping) {
        this.propColMapping = propColMapping;
    }

    public int getExcelRowIndex() {
        return this.readRowHolder.getRowIndex();
    }

    public ReadCellData<Object> getCellData() {
        return cellData;
    }

    public void setCellData(ReadCellData<Object> cellData) {
        this.cellData = cellData;
    }

    public ReadRowHolder getReadRowHolder() {
        return readRowHolder;
    }

    public void setReadRowHolder(ReadRowHolder readRowHolder) {
        this.readRowHolder = readRowHolder;
    }
    /**
     * Builds a dotted path from the header down: a header named bill gives "bill", its entry named
     * entry gives "bill.entry", and a subentry named sub under that entry gives "bill.entry.sub".
     */
    private String getImportResultKey(IDataEntityType entityType) {
        if (entityType instanceof SubEntryType) {
            return entityType.getParent().getParent().getName() + "." + entityType.getParent().getName() + "." + entityType.getName();
        } else if (entityType instanceof EntryType) {
            return entityType.getParent().getName() + "." + entityType.getName();
        } else {
            return entityType.getName();
        }
    }
}
