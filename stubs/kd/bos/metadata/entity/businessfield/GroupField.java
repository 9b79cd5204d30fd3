// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.GroupField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.GroupProp;
import kd.bos.metadata.entity.commonfield.Field;

public class GroupField extends Field<GroupProp> {
}
