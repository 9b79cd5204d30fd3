// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.AssistantField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.AssistantProp;
import kd.bos.metadata.entity.commonfield.Field;

public class AssistantField extends Field<AssistantProp> {
}
