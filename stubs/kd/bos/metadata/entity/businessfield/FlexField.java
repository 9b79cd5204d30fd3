// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.FlexField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.FlexProp;
import kd.bos.metadata.entity.commonfield.Field;

public class FlexField extends Field<FlexProp> {
}
