// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.PrintCountField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.PrintCountProp;
import kd.bos.metadata.entity.commonfield.Field;

public class PrintCountField extends Field<PrintCountProp> {
}
