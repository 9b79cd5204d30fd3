// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.PictureField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.PictureProp;

public class PictureField extends Field<PictureProp> {
}
