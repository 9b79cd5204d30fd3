/*
 * Converts time-of-day import cells into the target object, but first checks time properties that
 * belong to a range pair. The two ends of a pair must be filled together, and the start must not
 * be later than the end. execSetValue runs validateTimeRange, which runs the presence check and
 * then the ordering check. Any failure is recorded as an error on the Excel row in the shared
 * context, and the value is not written. A NumberFormatException from the base conversion becomes
 * a format error that names the field and quotes the raw cell value.
 */
package kd.bos.form.operate.imptapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ApiTimePropConverter extends ApiPropConverter {

    private static final Log log = LogFactory.getLog(ApiTimePropConverter.class);
    private static final String BOS_FORM_CORE = "bos-form-core";

    public ApiTimePropConverter() {
    }

    @Override
    protected void execSetValue(RowMapper rowMapper, DynamicObject targetObj, Object cellValue) {
        // When validation fails, its errors are already recorded, so the cell is skipped without a
        // second message.
        if (validateTimeRange(rowMapper, targetObj)) {
            try {
                super.execSetValue(rowMapper, targetObj, cellValue);
            } catch (NumberFormatException e) {
                // The message uses the display name and falls back to the property key when there
                // is none.
                LocaleString displayName = this.getProp().getDisplayName();
                getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(ResManager.loadKDString("%1$s“%2$s”格式不正确",
                        "ApiTimePropConverter_3", "bos-import"), displayName == null ? this.getProp().getName() : displayName.getLocaleValue(), cellValue));
            }
        }
    }

    private boolean validateTimeRange(RowMapper rowMapper, DynamicObject targetObj) {
        IDataEntityProperty prop = this.getProp();
        // Properties that are not TimeProp, and time properties with no related range field, pass
        // without any check.
        if (!(prop instanceof TimeProp)) {
            return true;
        }
        TimeProp timeProp = (TimeProp) prop;
        if (StringUtils.isNotBlank(timeProp.getRelateTimeRange())) {
            // The && short-circuits, so the ordering check runs only after the pair passes the
            // presence check, and a row gets one range error, not two.
            return validateTimeRangeForEmpty(timeProp, rowMapper) && validateTimeRangeForTimeUp(timeProp, rowMapper);
        }
        return true;
    }


    private boolean validateTimeRangeForEmpty(TimeProp timeProp, RowMapper rowMapper) {
        // Both values are read from the raw source row map, not from the target object.
        Object relateTimeRangeObj = rowMapper.getSourceObj().get(timeProp.getRelateTimeRange());
        Object timeObj = rowMapper.getSourceObj().get(timeProp.getName());
        // A pair left entirely blank is allowed.
        if (StringUtils.isBlank(relateTimeRangeObj) && StringUtils.isBlank(timeObj)) {
            return true;
        }
        // This is reached only when at least one side is filled, and it fails only when the
        // related side is missing. For example, own value "08:00" with related blank is an error,
        // while own value blank with related "18:00" passes here.
        if (relateTimeRangeObj == null || StringUtils.isBlank(relateTimeRangeObj.toString())) {
            String displayName = timeProp.getDisplayName() == null ? timeProp.getName() : timeProp.getDisplayName().getLocaleValue();
            getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(ResManager.loadKDString("%s：此属性对应的起始或结束时间不存在",
                    "ApiTimePropConverter_0", BOS_FORM_CORE), displayName));
            return false;
        }
        return true;
    }


    private boolean validateTimeRangeForTimeUp(TimeProp timeProp, RowMapper rowMapper) {
        //time display name
        String diyPlayNamestr = timeProp.getDisplayName() == null ? timeProp.getName() : timeProp.getDisplayName().getLocaleValue();

        String relateTimeRange = timeProp.getRelateTimeRange();
        Object startTimeObj = null;
        Object endTimeObj = null;
        String endTimestr = null;

        try {
            //vaildate time up
            if (!timeProp.isStartTimeRange() || !StringUtils.isNotBlank(relateTimeRange)) {
                return true;
            }
            //待校验的导入数据
            startTimeObj = rowMapper.getSourceObj().get(timeProp.getName());
            endTimeObj = rowMapper.getSourceObj().get(relateTimeRange);

            // The end property is looked up by the related key among the target entity's
            // properties.
            IDataEntityProperty endTimeProp = (IDataEntityProperty) rowMapper.getTargetObj().getDataEntityType().getProperties().get(relateTimeRange);

            int startTime = TimeProp.timeToSecond(startTimeObj, timeProp.getDisplayName().getLocaleValue());
            //end time display name
            endTimestr = endTimeProp.getDisplayName() == null ? timeProp.getName() : endTimeProp.getDisplayName().getLocaleValue();

            int endTime = TimeProp.timeToSecond(endTimeObj, endTimeProp.getDisplayName().getLocaleValue());

            // Any -1 result skips the comparison. For example, start 09:30 gives 34200 and end
            // 08:00 gives 28800; since 34200 > 28800, an error is recorded.
            if (startTime != -1 && endTime != -1 && startTime > endTime) {
                getContext().addErrorInfo(rowMapper.getExcelRowIndex(),
                        String.format(ResManager.loadKDString("%s：起始时间大于结束时间",
                                "ApiTimePropConverter_1", BOS_FORM_CORE), diyPlayNamestr));

                return false;
            }
            return true;
        } catch (KDBizException e) {
            // The exception's own message is recorded unchanged.
            getContext().addErrorInfo(rowMapper.getExcelRowIndex(), e.getMessage());
            return false;
        } catch (NumberFormatException e) {
            // endTimestr is assigned only after the start value has been parsed. If it is still
            // null, the start value failed, so the message names the start field and its raw
            // value; otherwise it names the end field and the end value.
            getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(ResManager.loadKDString("%1$s“%2$s”格式不正确",
                    "ApiTimePropConverter_3", "bos-import"), endTimestr == null ? diyPlayNamestr : endTimestr, endTimestr == null ? startTimeObj : endTimeObj));
            return false;
        }
    }

}
