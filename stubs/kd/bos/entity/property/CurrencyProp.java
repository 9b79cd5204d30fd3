// Stand-in for the host platform's class kd.bos.entity.property.CurrencyProp.
package kd.bos.entity.property;

/**
 * A field referring to a currency.
 */
public class CurrencyProp extends BasedataProp {

	public CurrencyProp() {
	}
}
