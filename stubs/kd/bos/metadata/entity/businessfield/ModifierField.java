// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.ModifierField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

public class ModifierField extends Field<BasedataProp> {
}
