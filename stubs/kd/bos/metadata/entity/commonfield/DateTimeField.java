// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.DateTimeField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

public class DateTimeField extends Field<DateTimeProp> {
}
