// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.RichTextField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.LargeTextProp;

public class RichTextField extends Field<LargeTextProp> {
}
