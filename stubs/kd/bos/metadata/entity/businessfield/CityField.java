// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.CityField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

public class CityField extends Field<BasedataProp> {
}
