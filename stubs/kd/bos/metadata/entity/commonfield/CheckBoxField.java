// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.CheckBoxField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.BooleanProp;

public class CheckBoxField extends Field<BooleanProp> {
}
