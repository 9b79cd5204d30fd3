// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.AdminDivisionField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.AdminDivisionProp;

public class AdminDivisionField extends Field<AdminDivisionProp> {
}
