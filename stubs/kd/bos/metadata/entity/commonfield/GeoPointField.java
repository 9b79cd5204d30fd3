// Stand-in for the host platform's class kd.bos.metadata.entity.commonfield.GeoPointField.
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.GeoPointProp;

public class GeoPointField extends Field<GeoPointProp> {
}
