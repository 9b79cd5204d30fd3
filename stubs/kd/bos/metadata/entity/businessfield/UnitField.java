// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.UnitField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.UnitProp;
import kd.bos.metadata.entity.commonfield.Field;

public class UnitField extends Field<UnitProp> {
}
