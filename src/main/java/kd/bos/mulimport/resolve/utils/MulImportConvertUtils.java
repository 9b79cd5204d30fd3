/*
 * Turns the cell of an imported row that feeds the rule's data replace field into a lookup value
 * and a field path, and turns stored values into comparable strings. findMappingProp picks which
 * column mapping stands for the field in a given row; for base data fields it defers to
 * getBaseDataPropConvertIndex. covert4Query converts the chosen cell by property type and records
 * parse failures in the entity's import result under the row. getQueryKey builds the path from the
 * same mapping choice. covertCellToSearchKey and covertSourceValue reduce the cell side and the
 * stored side to strings in the same way.
 */
package kd.bos.mulimport.resolve.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.context.MulImportContext;
import kd.bos.mulimport.resolve.model.MulImportDataMappingRule;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;
import kd.bos.mulimport.result.model.MulEntityImportResult;

import org.apache.commons.collections4.BidiMap;

public class MulImportConvertUtils {

    /**
     * Resource project passed to ResManager.loadKDString for the messages built here.
     */
    private static final String BOS_IMPORT = "bos-import";

    private static final Log log = LogFactory.getLog(MulImportConvertUtils.class);

    /**
     * Walks every mapping and skips those whose property is not on the rule's entity type. For a
     * base data field it keeps only the column chosen by getBaseDataPropConvertIndex. For a
     * multilingual text field it keeps only the column whose match property equals the current
     * language. It returns the first remaining mapping whose property number equals selectStr, or
     * null. When no column of a base data field is filled, the index is null and all its columns
     * stay eligible, so map iteration order decides.
     */
    public static MulImportPropColMapping findMappingProp(MulImportDataMappingRule dataMappingRule, String selectStr, BidiMap<Integer, MulImportPropColMapping> excelCol2PropInfoMap, Map<Integer, String> row, boolean isCheckCellNull) {
        EntityType entityType = dataMappingRule.getEntityType();
        for (MulImportPropColMapping propMapping : excelCol2PropInfoMap.values()) {
            IDataEntityProperty property = entityType.findProperty(propMapping.getPropNumber());
            if (property == null) {
                continue;
            }
            // 基础资料属性,使用标识列转换时需要检验
            if (property instanceof BasedataProp) {
                Integer convertCol = getBaseDataPropConvertIndex(dataMappingRule, property, row, isCheckCellNull);
                Integer cellIndex = propMapping.getExcelColIndex();
                if (convertCol != null && !convertCol.equals(cellIndex)) {
                    continue;
                }
            }
            // 多语言属性,使用当前用户的语言版本进行转换
            if (property instanceof MuliLangTextProp) {
                String curVal = Lang.get().toString();
                String matchProp = propMapping.getMatchProp();
                if (!StringUtils.equals(curVal, matchProp)) {
                    continue;
                }
            }

            String propNumber = propMapping.getPropNumber();
            if (StringUtils.equals(selectStr, propNumber)) {
                return propMapping;
            }
        }
        return null;
    }

    /**
     * Gathers the columns mapped to this property by match property ("id", the entity's number
     * property or its name property) and returns the first whose cell is not blank, in the order
     * id, number, name. For example, if the id cell is empty and the number cell holds a code, the
     * number column wins. Returns null when none is filled, and always null when isCheckCellNull
     * is false. The property must be an IBasedataField whose complex type is a BasedataEntityType,
     * or the casts throw.
     */
    public static Integer getBaseDataPropConvertIndex(MulImportDataMappingRule dataMappingRule, IDataEntityProperty property, Map<Integer, String> row, boolean isCheckCellNull) {
        BidiMap<Integer, MulImportPropColMapping> excelCol2PropInfoMap = dataMappingRule.getExcelCol2PropInfoMap();
        IBasedataField baseDataProp = (IBasedataField) property;
        BasedataEntityType entityType = (BasedataEntityType) baseDataProp.getComplexType();
        Integer idIndex = null;
        String numberProperty = entityType.getNumberProperty();
        Integer numberIndex = null;
        String nameProperty = entityType.getNameProperty();
        Integer nameIndex = null;
        for (Map.Entry<Integer, MulImportPropColMapping> mappingEntry : excelCol2PropInfoMap.entrySet()) {
            MulImportPropColMapping propColMapping = mappingEntry.getValue();
            if (!StringUtils.equals(property.getName(), propColMapping.getPropNumber())) {
                continue;
            }
            if (StringUtils.equals("id", propColMapping.getMatchProp())) {
                idIndex = mappingEntry.getKey();
                continue;
            }
            if (StringUtils.equals(numberProperty, propColMapping.getMatchProp())) {
                numberIndex = mappingEntry.getKey();
                continue;
            }
            if (StringUtils.equals(nameProperty, propColMapping.getMatchProp())) {
                nameIndex = mappingEntry.getKey();
            }
        }

        // 判断一个基础资料属性,优先使用哪个列进行转换
        if (idIndex != null && isCheckCellNull && StringUtils.isNotBlank(row.get(idIndex))) {
            return idIndex;
        }
        if (numberIndex != null && isCheckCellNull && StringUtils.isNotBlank(row.get(numberIndex))) {
            return numberIndex;
        }
        if (nameIndex != null && isCheckCellNull && StringUtils.isNotBlank(row.get(nameIndex))) {
            return nameIndex;
        }
        return null;
    }

    /**
     * Strings pass through and other converted values go through fastjson, so a DecimalProp cell
     * "12.500" becomes "12.5"; null when nothing could be converted.
     */
    public static String covertCellToSearchKey(MulEntityImportResult importResult, Integer rowIndex, Map<Integer, String> row, MulImportDataMappingRule rule) {
        Object queryVal = covert4Query(row, rule, importResult, rowIndex);
        if (queryVal == null) {
            return null;
        }
        if (queryVal instanceof String) {
            return (String) queryVal;
        }
        return JSON.toJSONString(queryVal);
    }

    /**
     * Looks up the mapping with blank-cell checking on, and treats the cell as a raw id when the
     * mapping's match property is "id". Returns null when no mapping applies or the cell is
     * absent. It also returns null when conversion failed; the reason is then stored under
     * excelRow in the result's update fail map.
     */
    public static Object covert4Query(Map<Integer, String> row, MulImportDataMappingRule rule, MulEntityImportResult importResult, Integer excelRow) {
        String dataReplaceRuleField = rule.getDataReplaceRuleField();
        MulImportPropColMapping propMapping = findMappingProp(rule, dataReplaceRuleField, rule.getExcelCol2PropInfoMap(), row, true);

        if (propMapping == null) {
            return null;
        }
        Integer colIndex = propMapping.getExcelColIndex();
        String cellVal = row.get(colIndex);
        if (cellVal == null) {
            return null;
        }

        IDataEntityProperty property = rule.getEntityType().findProperty(dataReplaceRuleField);
        boolean isIdCell = "id".equals(propMapping.getMatchProp());
        return covertCellValue(property, cellVal, dataReplaceRuleField, importResult, excelRow, isIdCell);
    }

    /**
     * Converts by the first kind that matches: a date time is parsed with the property's format
     * for this text, a time becomes seconds, and a decimal is normalised. An id cell of a field
     * with a database type goes through safeConvert, and anything else stays the raw string. Each
     * failure writes one localized reason for excelRow into updateImportFailRow, replacing an
     * earlier one for that row, and returns null.
     */
    private static Object covertCellValue(IDataEntityProperty property, String cellVal, String fieldName,
                                          MulEntityImportResult importResult, Integer excelRow, boolean isIdCell) {
        Map<Integer, String> updateImportFailRow = importResult.getUpdateImportFailRow();
        //如果是日期时间,则直接转换返回日期对象
        if (property instanceof DateTimeProp) {
            try {
                DateFormat dateFormat = ((DateTimeProp) property).getDateFormat(cellVal);
                return dateFormat.parse(cellVal);
            } catch (ParseException e) {
                updateImportFailRow.put(excelRow, String.format(ResManager.loadKDString("%1$s“%2$s”格式不正确", "ApiDateTimePropConverter_0", BOS_IMPORT, new Object[0])
                        , property.getDisplayName(), cellVal));
                return null;
            }
        }
        //如果是时间,则转换为秒数
        if (property instanceof TimeProp) {
            try {
                return TimeProp.timeToSecond(cellVal, fieldName);
            } catch (KDException e) {
                updateImportFailRow.put(excelRow, e.getMessage());
                return null;
            }
        }
        //如果是数字,则转换以去掉小数点后面的0
        if (property instanceof DecimalProp) {
            try {
                // Re-parsing the plain string removes the exponent that stripTrailingZeros can
                // leave: "100.00" gives 1E+2, then "100", then a BigDecimal of scale 0.
                return new BigDecimal(new BigDecimal(cellVal).stripTrailingZeros().toPlainString());
            } catch (NumberFormatException e) {
                updateImportFailRow.put(excelRow, String.format(ResManager.loadKDString("数值字段“%1$s”格式不正确：%2$s", "DecimalProp_1", BOS_IMPORT, new Object[0])
                        , property.getDisplayName(), cellVal));
                return null;
            }
        }
        //如果是id列，则按字段的数据库类型进行转换
        if (isIdCell && property instanceof IFieldHandle) {
            int dbType = ((IFieldHandle) property).getDbType();
            try {
                return safeConvert(dbType, cellVal);
            } catch (NumberFormatException e) {
                updateImportFailRow.put(excelRow, String.format(ResManager.loadKDString("数值字段“%1$s”格式不正确：%2$s", "DecimalProp_1", BOS_IMPORT, new Object[0])
                        , property.getDisplayName(), cellVal));
                return null;
            }
        }
        return cellVal;
    }

    /**
     * Mirrors covertCellToSearchKey for stored values. A locale value becomes its current language
     * text, strings pass through, decimals lose trailing zeros, and the rest goes through
     * fastjson. A stored 10.00 and a DecimalProp cell "10" therefore both give "10".
     */
    public static String covertSourceValue(Object sourceValue) {
        if (sourceValue instanceof OrmLocaleValue) {
            sourceValue = ((OrmLocaleValue) sourceValue).getLocaleValue();
        }
        if (sourceValue instanceof String) {
            return (String) sourceValue;
        }
        if (sourceValue instanceof BigDecimal) {
            sourceValue = new BigDecimal(((BigDecimal) sourceValue).stripTrailingZeros().toPlainString());
        }
        return JSON.toJSONString(sourceValue);
    }

    /**
     * Builds the field path used to query existing data. The mapping is looked up with the row, as
     * in covert4Query, so for base data the column that gives the row's value decides the path,
     * such as field.number or field.name.
     */
    public static String getQueryKey(MulImportDataMappingRule rule, Map<Integer, String> row) {
        String dataReplaceRuleField = rule.getDataReplaceRuleField();
        MulImportPropColMapping propMapping = findMappingProp(rule, dataReplaceRuleField, rule.getExcelCol2PropInfoMap(), row, true);

        IDataEntityProperty entityProperty = rule.getEntityType().findProperty(dataReplaceRuleField);

        if (!(entityProperty instanceof DynamicProperty)) {
            throw new KDException(new ErrorCode("buildQFilter fail", ResManager.loadKDString("查询数据失败。",
                    "BOS_IMPORT_14", BOS_IMPORT, new Object[0])), new Object[0]);
        }
        DynamicProperty property = (DynamicProperty) entityProperty;
        return rebuildFieldKey(property, propMapping, dataReplaceRuleField);
    }

    /**
     * Base data fields get the mapping's match property appended, so material with match property
     * number gives material.number. Other fields, and a null mapping, keep the bare name.
     */
    private static String rebuildFieldKey(DynamicProperty property, MulImportPropColMapping propMapping, String fieldName) {
        if (propMapping == null) {
            return fieldName;
        }
        if (property instanceof BasedataProp) {
            String dataType = propMapping.getMatchProp();
            fieldName = fieldName + "." + dataType;
        }
        return fieldName;
    }

    /**
     * Returns the value unchanged for VARCHAR, NVARCHAR and CHAR columns and as a Long for any
     * other type. Numbers use longValue, which truncates 12.9 to 12. Everything else uses
     * Long.parseLong, which throws NumberFormatException on text like "12.5".
     */
    public static Object safeConvert(int dbType, Object value) {
        if (null == value) {
            return null;
        }

        if (Types.VARCHAR == dbType || Types.NVARCHAR == dbType || Types.CHAR == dbType) {
            // 可以变成字符串
            return value;
        } else {
            // 其它操作按整数处理
            if (value instanceof String) {
                return Long.parseLong((String) value);
            } else if (value instanceof Number) {
                return ((Number) value).longValue();
            } else {
                return Long.parseLong(value.toString());
            }
        }
    }

    public static MulEntityImportResult getEntityImportResult(MulImportContext mulImportContext, String entityNumber) {
        return mulImportContext.getEntityImportResult().get(entityNumber);
    }
}
