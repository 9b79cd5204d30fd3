// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.TimeRangeField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TimeProp;

/**
 * A range of two times kept in two fields: the start field and the end field, each with its key
 * and column.
 */
public class TimeRangeField extends Field<TimeProp> {

	private String startDateFieldKey;
	private String startDateFieldName;
	private String endDateFieldKey;
	private String endDateFieldName;

	public String getStartDateFieldKey() {
		return this.startDateFieldKey;
	}

	public String getStartDateFieldName() {
		return this.startDateFieldName;
	}

	public String getEndDateFieldKey() {
		return this.endDateFieldKey;
	}

	public String getEndDateFieldName() {
		return this.endDateFieldName;
	}
}
