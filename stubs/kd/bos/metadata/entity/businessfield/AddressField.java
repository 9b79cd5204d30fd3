// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.AddressField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.Field;

public class AddressField extends Field<TextProp> {
}
