// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.ComboField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.ComboProp;

public class ComboField extends Field<ComboProp> {
}
