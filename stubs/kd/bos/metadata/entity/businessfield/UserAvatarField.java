// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.UserAvatarField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.PictureProp;
import kd.bos.metadata.entity.commonfield.Field;

public class UserAvatarField extends Field<PictureProp> {
}
