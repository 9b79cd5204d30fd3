// Stand-in for the host platform's class kd.bos.entity.property.LongProp.
package kd.bos.entity.property;

/**
 * A long integer field; as primary key, 0 is the empty key.
 */
public class LongProp extends PKFieldProp {

	public LongProp() {
		setPropertyType(Long.class);
		setDefaultValue(0L);
		setDbType(java.sql.Types.BIGINT);
	}

	@Override
	protected boolean isEmptyValue(Object value) {
		if (super.isEmptyValue(value)) {
			return true;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue() == 0L;
		}
		return "0".equals(value.toString().trim());
	}
}
