// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.RadioField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.BooleanProp;

public class RadioField extends Field<BooleanProp> {
}
