// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.RadioGroupField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.ComboProp;

public class RadioGroupField extends Field<ComboProp> {
}
