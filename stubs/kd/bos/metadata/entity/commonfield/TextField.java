// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.TextField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

public class TextField extends Field<TextProp> {
}
