// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.BillTypeField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BillTypeProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BillTypeField extends Field<BillTypeProp> {
}
