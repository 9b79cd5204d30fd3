// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.ItemClassField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.ItemClassProp;
import kd.bos.metadata.entity.commonfield.Field;

public class ItemClassField extends Field<ItemClassProp> {
}
