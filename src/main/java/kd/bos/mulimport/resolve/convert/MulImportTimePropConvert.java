/*
 * Turns an Excel time cell into seconds since midnight on a time property. When the property is
 * paired with a start or end partner in the same entity, it also checks the two times in the
 * current row against each other. setValue uses the numeric value of the cell bound by the
 * five-argument init, or parses the text when that value is absent. It then calls
 * validateTimeRange, which finds the partner's column in the sheet mapping and reads the partner's
 * value through getRelateDate. Failures are reported through addErrorInfo and leave the property
 * at -1.
 */
package kd.bos.mulimport.resolve.convert;

import com.alibaba.excel.metadata.Cell;
import com.alibaba.excel.metadata.data.ReadCellData;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mulimport.resolve.model.MulImportPropColMapping;

import org.apache.commons.collections4.BidiMap;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * 时间转化器
 *
 * */
public class MulImportTimePropConvert extends MulImportPropConvert{
    private static final Log log = LogFactory.getLog(MulImportTimePropConvert.class);
    public MulImportTimePropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setValue(DynamicObject data, String value) {
        TimeProp property = getProperty();
        // The field is reset to -1 first, so blank, unparsable or out-of-range input leaves -1
        // instead of whatever value was there before.
        property.setValueFast(data, -1);
        if (StringUtils.isBlank(value)) {
            return;
        }
        // Excel stores a time as a fraction of a day, and a numeric value takes priority over the
        // text; for example 0.5 becomes 12:00:00.
        BigDecimal numberValue = getCellData().getOriginalNumberValue();
        int secondOfTime = -1;
        try {
            if (numberValue != null) {
                Date date = DateUtil.getJavaDate(numberValue.doubleValue());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);

                // 计算当前时间
                secondOfTime = second + minute * 60 + hour * 3600;
            } else {
                // Text cells are parsed by TimeProp; a format it rejects throws and lands in the
                // catch below, where it is reported as an hh:mm:ss format error.
                secondOfTime = TimeProp.timeToSecond(value, property.getName());
            }
            // 验证起始时间和结束时间
            if (!validateTimeRange(secondOfTime, value)) {
                // A failed range check has already recorded its own error, so this return only
                // stops the write.
                return;
            }
        } catch (Exception e) {
            log.error("时间字段转换失败：" + value, e);
            String errorStringKey = "“%1$s”值为“%2$s”，不符合映射的实体字段“%3$s”的格式要求hh:mm:ss。";
            String errorString = ResManager.loadKDString(errorStringKey, "MulImportTimePropConvert_0", BOS_IMPORT);
            addErrorInfo(String.format(errorString, getPropColMapping().getColName(), value, getProperty().getDisplayName().getLocaleValue()));
            return;
        }
        property.setValueFast(data, secondOfTime);
    }

    /**
     * 校验时间范围，只校验了excel中是否有映射实体另外一个字段的情况，如果另外一个字段没有映射，则记录错误
     */
    private boolean validateTimeRange(int date, String value) {
        TimeProp property = getProperty();
        String relateTimeRange = property.getRelateTimeRange();
        // A property with no partner field configured skips the range check entirely.
        if (StringUtils.isBlank(relateTimeRange)) {
            return true;
        }
        Integer relatePropIndex = null;
        BidiMap<Integer, MulImportPropColMapping> excelCol2PropInfoMap = this.getCurSheetInfo().getExcelCol2PropInfoMap();
        for (Map.Entry<Integer, MulImportPropColMapping> entry : excelCol2PropInfoMap.entrySet()) {
            MulImportPropColMapping propColMapping = entry.getValue();
            // The partner counts as mapped only if some sheet column maps to the property number
            // named by the relate setting; the first such column found is used.
            if (StringUtils.equals(propColMapping.getPropNumber(), relateTimeRange)) {
                relatePropIndex = entry.getKey();
                break;
            }
        }
        // The partner must also be a time property on the same parent entity; if it is not, or if
        // its column is not mapped, the else branch records an error and rejects the value.
        IDataEntityProperty relateDateProp = (IDataEntityProperty) property.getParent().getProperties().get(relateTimeRange);
        if (relatePropIndex != null && relateDateProp instanceof TimeProp) {
            // 在本条数据中找
            int relateDate = getRelateDate(relatePropIndex, (TimeProp)relateDateProp);
            // -1 means the partner cell in this row has no numeric value and its text is blank or
            // unparsable.
            if (relateDate == -1) {
                addErrorInfo(String.format(ResManager.loadKDString("“%1$s”根据映射字段“%2$s”无法找到起始或结束时间。", "MulImportTimePropConvert_1", BOS_IMPORT),
                        getPropColMapping().getColName(),
                        property.getDisplayName().getLocaleValue()));
                return false;
            }
            // Whichever side is the start must not be later than the other: a start of 09:00
            // (32400) against an end of 08:00 (28800) fails, while equal times pass.
            if ((property.isStartTimeRange() && date > relateDate) ||
                    ((TimeProp)relateDateProp).isStartTimeRange() && relateDate > date) {
                String errorString = ResManager.loadKDString("“%1$s”值为“%2$s”，不符合映射的实体字段“%3$s”的起始时间小于结束时间的要求。",
                        "MulImportTimePropConvert_2", BOS_IMPORT);
                addErrorInfo(String.format(errorString,getPropColMapping().getColName(),
                        value,
                        property.getDisplayName().getLocaleValue()));
                return false;
            }
        } else {
            addErrorInfo(String.format(ResManager.loadKDString("“%1$s”根据映射字段“%2$s”无法找到起始或结束时间。", "MulImportTimePropConvert_1", BOS_IMPORT),
                    getPropColMapping().getColName(),
                    property.getDisplayName().getLocaleValue()));
            return false;
        }
        return true;
    }

    private int getRelateDate(Integer relatePropIndex, TimeProp relateDateProp) {
        // Cells are looked up by the column index found in the sheet mapping.
        Cell cell = getReadRowHolder().getCellMap().get(relatePropIndex);
        int relateDate = -1;
        if (cell instanceof ReadCellData) {
            ReadCellData<Object> cellData = (ReadCellData<Object>) cell;
            BigDecimal numberValue = cellData.getNumberValue();
            if (numberValue != null) {
                Date date = DateUtil.getJavaDate(numberValue.doubleValue());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                int second = calendar.get(Calendar.SECOND);

                // 计算当前时间
                relateDate  = second + minute * 60 + hour * 3600;
            }
        }
        // A numeric cell value wins; otherwise the row's text for that column is parsed.
        if (relateDate != -1) {
            return relateDate;
        }
        String relateValue = getCurRowData().get(relatePropIndex);
        if (StringUtils.isNotBlank(relateValue)) {
            try {
                relateDate = TimeProp.timeToSecond(relateValue, relateDateProp.getName());
            } catch (Exception e) {
                // Parse failures are only logged, leaving -1 so the caller reports a missing start
                // or end time.
                log.error(e);
            }
        }
        return relateDate;
    }

    @Override
    public TimeProp getProperty() {
        // The factory creates this converter only for TimeProp properties, so for converters made
        // there the cast holds and callers use TimeProp members without casting.
        return (TimeProp)super.getProperty();
    }
}
