// Stand-in for the host platform's class kd.bos.metadata.entity.businessfield.CurrencyField.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.CurrencyProp;
import kd.bos.metadata.entity.commonfield.Field;

public class CurrencyField extends Field<CurrencyProp> {
}
