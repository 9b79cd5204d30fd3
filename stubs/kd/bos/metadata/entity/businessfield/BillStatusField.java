// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.BillStatusField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BillStatusProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BillStatusField extends Field<BillStatusProp> {
}
