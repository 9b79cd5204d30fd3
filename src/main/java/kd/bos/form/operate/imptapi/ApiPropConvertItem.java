/*
 * Pairs one property converter with the raw column value it will convert, so sorting converters
 * keeps each value attached to its converter.
 */
package kd.bos.form.operate.imptapi;

public class ApiPropConvertItem {
	private final IApiPropConverter propConverter;
	private final Object value;

	public ApiPropConvertItem(IApiPropConverter propConverter,Object value) {
		this.propConverter = propConverter;
		this.value = value;
	}
	public IApiPropConverter getPropConverter() {
		return propConverter;
	}
	public Object getValue() {
		return value;
	}
}
