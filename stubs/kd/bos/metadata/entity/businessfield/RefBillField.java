// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.RefBillField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.RefBillProp;
import kd.bos.metadata.entity.commonfield.Field;

public class RefBillField extends Field<RefBillProp> {
}
