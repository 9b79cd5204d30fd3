// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.QtyField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.QtyProp;
import kd.bos.metadata.entity.commonfield.Field;

public class QtyField extends Field<QtyProp> {
}
