// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.AttachmentCountField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.AttachmentCountProp;

public class AttachmentCountField extends Field<AttachmentCountProp> {
}
