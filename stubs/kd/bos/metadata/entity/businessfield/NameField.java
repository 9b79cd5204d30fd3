// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.NameField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.Field;

public class NameField extends Field<TextProp> {
}
