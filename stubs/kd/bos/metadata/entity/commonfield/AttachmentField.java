// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.AttachmentField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.AttachmentProp;

public class AttachmentField extends Field<AttachmentProp> {
}
