// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.AmountField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.AmountProp;
import kd.bos.metadata.entity.commonfield.Field;

public class AmountField extends Field<AmountProp> {
}
