/*
 * Converts an import cell to a date for a date-time property. A cell holding an Excel serial
 * number is converted directly through POI's DateUtil. Text must first pass a strict format check
 * and is then parsed with the property's own format. Either way, the date must satisfy a start/end
 * relation with a linked property whose column is in the same row, before setValueFast writes it.
 * Every failure adds an error through the shared collector and leaves the field unset.
 */
package kd.bos.mulimport.resolve.convert;

import com.alibaba.excel.metadata.Cell;
import com.alibaba.excel.metadata.data.ReadCellData;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;

import org.apache.commons.collections4.BidiMap;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * 日期时间属性赋值类
 */
public class MulImportDateTimePropConvert extends MulImportPropConvert {
    private static final Log log = LogFactory.getLog(MulImportDateTimePropConvert.class);
    /**
     * Dates parsed outside these two bounds are rejected by validateTimeFormat.
     */
    private static final long minTimestamp = -2209017600000L;
    private static final long maxTimestamp = 253402185600000L;

    public MulImportDateTimePropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setValue(DynamicObject data, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        DateTimeProp property = getProperty();
        //Excel数字格式的日期直接转换
        BigDecimal numberValue = getCellData().getOriginalNumberValue();
        if (numberValue != null) {
            Date date = DateUtil.getJavaDate(numberValue.doubleValue());
            // On a failed range check the error is already recorded by validateDateRange;
            // returning here keeps the text path from running as well.
            if (validateDateRange(date, value)) {
                property.setValueFast(data, date);
            }
            return;
        }
        // Strict validation runs first, so a parse that fails only on malformed text is reported
        // as a format error.
        if (!validateTimeFormat(value, property)) {
            addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为“%2$s”，不符合映射的实体字段“%3$s”的格式要求。",
                    "MulImportDateTimePropConvert_1", "bos-import"), getPropColMapping().getColName(),
                    value, getProperty().getDisplayName().getLocaleValue()));
            return;
        }
        DateFormat dateFormat = property.getDateFormat();
        try {
            Date date = dateFormat.parse(value);
            // The range check also records its own error, so the method just returns without
            // writing.
            if (!validateDateRange(date, value)) {
                return;
            }
            property.setValueFast(data, date);
        } catch (ParseException e) {
            log.error("日期字段转换失败：" + value, e);
            addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为“%2$s”，不符合映射的实体字段“%3$s”的格式要求。",
                    "MulImportDateTimePropConvert_1", "bos-import"), getPropColMapping().getColName(),
                    value, getProperty().getDisplayName().getLocaleValue()));
        }
    }

    /**
     * Returns true when the property has no linked range property. Otherwise the linked property's
     * column must be mapped on this sheet and the property must be a DateTimeProp on the same
     * parent, or the row fails. Equal start and end dates pass, because only a strictly later
     * start, or an earlier end, is rejected.
     */
    private boolean validateDateRange(Date date, String value) {
        DateTimeProp property = getProperty();
        String relateDateTimeRange = property.getRelateDateTimeRange();
        if (StringUtils.isBlank(relateDateTimeRange)) {
            return true;
        }
        Integer relatePropIndex = null;
        // The linked property is located by matching its number against each column mapping, which
        // gives the cell index to read from the current row.
        BidiMap<Integer, MulImportPropColMapping> excelCol2PropInfoMap = getCurSheetInfo().getExcelCol2PropInfoMap();
        for (Map.Entry<Integer, MulImportPropColMapping> entry : excelCol2PropInfoMap.entrySet()) {
            MulImportPropColMapping propColMapping = entry.getValue();
            if (StringUtils.equals(propColMapping.getPropNumber(), relateDateTimeRange)) {
                relatePropIndex = entry.getKey();
                break;
            }
        }
        IDataEntityProperty relateDateProp = (IDataEntityProperty) property.getParent().getProperties()
                .get(relateDateTimeRange);
        if (relatePropIndex != null && relateDateProp instanceof DateTimeProp) {
            Date relateDate = getRelateDate(relatePropIndex, (DateTimeProp) relateDateProp);
            if (relateDate == null) {
                addErrorInfo(String.format(ResManager.loadKDString("“%1$s”根据映射字段“%2$s”无法找到起始或结束日期。",
                        "MulImportDateTimePropConvert_0", "bos-import"),
                        getPropColMapping().getColName(), property.getDisplayName().getLocaleValue()));
                return false;
            } else if ((property.isStartDateTimeRange() && date.after(relateDate)) || (((DateTimeProp) relateDateProp).isStartDateTimeRange() && relateDate.after(date))) {
                addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为“%2$s”，不符合映射的实体字段“%3$s”的起始日期小于结束日期的要求。",
                        "MulImportDateTimePropConvert_2", "bos-import"),
                        getPropColMapping().getColName(), value, property.getDisplayName().getLocaleValue()));
                return false;
            }
            return true;
        } else {
            addErrorInfo(String.format(ResManager.loadKDString("“%1$s”根据映射字段“%2$s”无法找到起始或结束日期。",
                    "MulImportDateTimePropConvert_0", "bos-import"), getPropColMapping().getColName(),
                    property.getDisplayName().getLocaleValue()));
            return false;
        }
    }

    /**
     * Takes the linked cell's numeric value from the raw row first, just as setValue does for its
     * own cell. Otherwise the cell's text is checked and parsed with the linked property's format.
     * A parse failure is logged and yields null, which the caller reports as a missing start or
     * end date.
     */
    private Date getRelateDate(Integer relatePropIndex, DateTimeProp relateDateProp) {
        Cell cell = getReadRowHolder().getCellMap().get(relatePropIndex);
        Date relateDate = null;
        if (cell instanceof ReadCellData) {
            ReadCellData<Object> cellData = (ReadCellData<Object>) cell;
            BigDecimal numberValue = cellData.getNumberValue();
            if (numberValue != null) {
                relateDate = DateUtil.getJavaDate(numberValue.doubleValue());
            }
        }
        if (relateDate != null) {
            return relateDate;
        }
        String relateValue = getCurRowData().get(relatePropIndex);
        if (StringUtils.isNotBlank(relateValue) && validateTimeFormat(relateValue, relateDateProp)) {
            try {
                DateFormat dateFormat = relateDateProp.getDateFormat();
                relateDate = dateFormat.parse(relateValue);
            } catch (Exception e) {
                log.error(e);
            }
        }
        return relateDate;
    }

    /**
     * Lenient parsing is turned off, so an out-of-range field such as month 13 fails to parse.
     * Text is accepted when it formats back to exactly itself. A single-digit month written
     * without its leading zero parses, but it does not round-trip, so it then depends on the
     * fallbacks below.
     */
    private boolean validateTimeFormat(String dateval, DateTimeProp prop) {
        DateFormat df = prop.getDateFormat();
        String propName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue();
        df.setLenient(false);
        String fmtTxt = String.format(ResManager.loadKDString("%1$s“%2$s”格式不正确",
                "ApiDateTimePropConverter_0", "bos-import"), propName, dateval);
        try {
            Date dt = df.parse(String.valueOf(dateval));
            if (dt.getTime() < minTimestamp || dt.getTime() > maxTimestamp) {
                return false;
            }
            if (dateval.equals(df.format(dt))) {
                return true;
            }
            // A date-only property also accepts text carrying a time part, such as a date followed
            // by 00:00:00. The date-only parse reads just the leading date, and the result must
            // equal the full date-time parse for the text to pass.
            if (prop instanceof DateProp) {
                DateFormat dateTimedf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dt1 = dateTimedf.parse(String.valueOf(dateval));
                if (dt.compareTo(dt1) == 0) {
                    return true;
                }
            }
            // The last fallback accepts only millisecond text in the form HH:mm:ss:SSS. That needs
            // at least four colon-separated parts with a non-empty last part, and the text must
            // round-trip through that pattern exactly.
            String[] dateValues = String.valueOf(dateval).split(":");
            if (dateValues.length <= 3 || dateValues[dateValues.length - 1].length() <= 0) {
                return false;
            }
            DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            df2.setLenient(false);
            Date dt2 = df2.parse(String.valueOf(dateval));
            if (!dateval.equals(df2.format(dt2))) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        return true;
    }

    @Override
    public DateTimeProp getProperty() {
        return (DateTimeProp) super.getProperty();
    }
}
