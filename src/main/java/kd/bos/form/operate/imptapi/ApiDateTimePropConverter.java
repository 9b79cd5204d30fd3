/*
 * Checks and normalises an imported date/time cell before the base converter stores it.
 * Slash-separated strings are first rewritten to dash form. The string must then match the
 * property's date format and fall within the 1900–9999 bounds. For a property with a related range
 * field, the pair must be present together and in order. Each failed check adds a localized error
 * against the row's Excel index to the shared context from getContext() and stops the store.
 */
package kd.bos.form.operate.imptapi;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ApiDateTimePropConverter extends ApiPropConverter {
	private static final Log log = LogFactory.getLog(ApiDateTimePropConverter.class);
	private static final String BOS_FORM_CORE = "bos-form-core";
	// 1900-01-01 00:00:00 and 9999-12-31 00:00:00 at UTC+8
	private static final long minTimestamp = -2209017600000L;
	private static final long maxTimestamp = 253402185600000L;

	@Override
	protected void execSetValue(RowMapper row, DynamicObject targetObj, Object sourceVal) {
		// A slash string is parsed with "yyyy/M/dd HH:mm:ss" and reformatted to "yyyy-MM-dd
		// HH:mm:ss" so later checks see the dash form. If parsing fails, the error is only logged
		// and the original string goes on to the format check.
		if ((sourceVal instanceof String) && (((String) sourceVal).contains("/"))) {
			SimpleDateFormat tryAMoreSimpleDateFormat = new SimpleDateFormat("yyyy/M/dd HH:mm:ss");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date = tryAMoreSimpleDateFormat.parse(String.valueOf(sourceVal));
				String dateStr = dateFormat.format(date);
				sourceVal = dateStr;
			} catch (ParseException e) {
				log.error("[importdata format datetimeprop --]" + sourceVal);
			}

		}
		// The range check runs only after the format check passes.
		if ((validateTimeFormat(row, sourceVal)) && (validateTimeRange(row, targetObj))) {
			super.execSetValue(row, targetObj, sourceVal);
		}
	}

	private boolean validateTimeFormat(RowMapper row, Object sourceVal) {
		// Non-string values, such as Date objects, skip format validation.
		if ((sourceVal instanceof String)) {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			IDataEntityProperty prop = getProp();
			String displayName = "";
			if ((prop instanceof DateProp)) {
				DateProp dateProp = (DateProp) prop;
				// A DateProp supplies its own format in place of the default; the DateTimeProp
				// branch only supplies the display name.
				dateFormat = dateProp.getDateFormat();
				displayName = dateProp.getDisplayName() == null ? dateProp.getName()
						: dateProp.getDisplayName().getLocaleValue();
			}
			if ((prop instanceof DateTimeProp)) {
				DateTimeProp timeProp = (DateTimeProp) prop;
				displayName = timeProp.getDisplayName() == null ? timeProp.getName()
						: timeProp.getDisplayName().getLocaleValue();
			}
			// Non-lenient parsing rejects a field such as month 13 instead of rolling it into the
			// next year.
			dateFormat.setLenient(false);
			String errorMsg = String.format(ResManager.loadKDString("%1$s“%2$s”格式不正确",
					"ApiDateTimePropConverter_0", "bos-import", new Object[0]), new Object[] { displayName, sourceVal });
			try {
				Date date = dateFormat.parse(String.valueOf(sourceVal));
				if ((date.getTime() < minTimestamp) || (date.getTime() > maxTimestamp)) {
					errorMsg = String.format(ResManager.loadKDString("%1$s(日期字段)导入失败，解析后的日期“%2$s”不在可选日期1900~9999年范围之内",
							"ApiDateTimePropConverter_3", "bos-import", new Object[0]),
							new Object[] { displayName, sourceVal });
					getContext().addErrorInfo(row.getExcelRowIndex(), errorMsg);
					return false;
				}
				// DateFormat.parse(String) accepts a valid prefix and ignores trailing text.
				// Formatting the result back and comparing it with the input rejects extra
				// characters and unpadded fields.
				if (sourceVal.equals(dateFormat.format(date))) {
					return true;
				}

				// For a date property, a full date-time string is also accepted when it parses to
				// the same instant as the date-only parse, that is, when its time part is
				// 00:00:00.
				if ((prop instanceof DateProp)) {
					SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dateTime = dateTimeFormat.parse(String.valueOf(sourceVal));
					if (date.compareTo(dateTime) == 0) {
						return true;
					}
				}

				// Splitting on ':' gives more than three parts only when a millisecond field
				// follows the seconds, as in "…10:20:30:123", which gives four parts. That form is
				// accepted if it round-trips through the millisecond pattern.
				String[] timeValue = String.valueOf(sourceVal).split(":");
				if ((timeValue.length > 3) && (timeValue[(timeValue.length - 1)].length() > 0)) {
					SimpleDateFormat msFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
					msFormat.setLenient(false);
					Date msdate = msFormat.parse(String.valueOf(sourceVal));
					if (sourceVal.equals(msFormat.format(msdate))) {
						return true;
					}
				}

				getContext().addErrorInfo(row.getExcelRowIndex(), errorMsg);
				return false;
			} catch (ParseException e) {
				getContext().addErrorInfo(row.getExcelRowIndex(), errorMsg);
				return false;
			}
		}
		return true;
	}

	private boolean validateTimeRange(RowMapper row, DynamicObject targetObj) {
		IDataEntityProperty prop = getProp();
		if ((prop instanceof DateTimeProp)) {
			DateTimeProp timeProp = (DateTimeProp) prop;

			// Range checks apply only when the property names a related range field.
			if (StringUtils.isNotBlank(timeProp.getRelateDateTimeRange())) {
				return (validateTimeRangeForEmpty(timeProp, row))
						&& (validateDateTimeRangeForTimeUp(timeProp, row));
			}
		}
		return true;
	}

	private boolean validateTimeRangeForEmpty(DateTimeProp timeProp, RowMapper values) {
		// Both values are read from the source row by field name, not from the target object.
		Object relateTimeRangeObj = values.getSourceObj().get(timeProp.getRelateDateTimeRange());
		Object timeObj = values.getSourceObj().get(timeProp.getName());
		// Because of the two early returns, an error is raised only when this field has a value
		// and the related field is blank.
		if ((StringUtils.isBlank(relateTimeRangeObj)) && (StringUtils.isBlank(timeObj))) {
			return true;
		}
		if ((relateTimeRangeObj != null) && (!StringUtils.isBlank(relateTimeRangeObj.toString()))) {
			return true;
		}

		String displayName = timeProp.getDisplayName() == null ? timeProp.getName()
				: timeProp.getDisplayName().getLocaleValue();
		getContext().addErrorInfo(values.getExcelRowIndex(), String.format(ResManager.loadKDString("%s：此属性对应的起始或结束时间不存在",
				"ApiTimePropConverter_0", "bos-form-core", new Object[0]), new Object[] { displayName }));
		return false;
	}

	private boolean validateDateTimeRangeForTimeUp(DateTimeProp timeProp, RowMapper rowMapper) {
		Optional<Date> startTime;
		Optional<Date> endTime;
		String displayName = timeProp.getDisplayName() == null ? timeProp.getName()
				: timeProp.getDisplayName().getLocaleValue();

		String relateTimeRange = timeProp.getRelateDateTimeRange();
		String timeRange = timeProp.getName();
		// Only the start field of a pair runs the ordering check, so each pair is compared once.
		if ((timeProp.isStartDateTimeRange()) && (!StringUtils.isBlank(relateTimeRange))) {
			Object startTimeObj = rowMapper.getSourceObj().get(timeRange);
			Object endTimeObj = rowMapper.getSourceObj().get(relateTimeRange);
			startTime = Optional.empty();
			endTime = Optional.empty();

			if (startTimeObj != null) {
				startTime = parseTime(rowMapper, timeProp, startTimeObj, displayName);
				if (!startTime.isPresent()) {
					return false;
				}
			}

			if (endTimeObj != null) {
				endTime = parseTime(rowMapper, timeProp, endTimeObj, displayName);
				if (!endTime.isPresent()) {
					return false;
				}
			}

			// Equal start and end times pass; only a start strictly after the end fails.
			if (startTime.isPresent() && endTime.isPresent() && startTime.get().after(endTime.get())) {
				getContext().addErrorInfo(rowMapper.getExcelRowIndex(),
						String.format(ResManager.loadKDString("%s：起始日期大于结束日期", "ApiTimePropConverter_1",
								"bos-form-core", new Object[0]), new Object[] { displayName }));

				return false;
			}
			return true;
		}
		return true;
	}

	private Optional<Date> parseTime(RowMapper rowMapper, DateTimeProp timeProp, Object timeObj,
			String displayName) {
		try {
			// A Date is used as is, and anything else is parsed by the property against the target
			// object. On failure the error is recorded and an empty Optional is returned, which
			// the caller treats as a failed check.
			Date date = (timeObj instanceof Date) ? (Date) timeObj
					: timeProp.parse(rowMapper.getTargetObj(), timeObj.toString());
			return Optional.of(date);
		} catch (ParseException e) {
			String errMsg = String.format(ResManager.loadKDString("%1$s“%2$s”格式不正确",
					"ApiDateTimePropConverter_2", "bos-import", new Object[0]), new Object[] { displayName, timeObj });
			getContext().addErrorInfo(rowMapper.getExcelRowIndex(), errMsg);
		}
		return Optional.empty();
	}
}
