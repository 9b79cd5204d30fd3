// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.StepperField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DecimalProp;

public class StepperField extends Field<DecimalProp> {
}
