// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.IconField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.PictureProp;

public class IconField extends Field<PictureProp> {
}
