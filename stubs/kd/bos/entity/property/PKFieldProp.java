// Stand-in for the host platform's class kd.bos.entity.property.PKFieldProp.
package kd.bos.entity.property;

/**
 * A field that can be the primary key of an entity.
 */
public class PKFieldProp extends FieldProp {

	private final ValueComparator valueComparator = new ValueComparator();

	public PKFieldProp() {
	}

	/** Tells whether a key value is empty, so that a new key is needed. */
	public ValueComparator getValueComparator() {
		return valueComparator;
	}

	/** True for null and blank text; kinds of key add their own empty value. */
	protected boolean isEmptyValue(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	/**
	 * Compares a key value with the empty value of the key.
	 */
	public class ValueComparator implements java.io.Serializable {

		private static final long serialVersionUID = 1L;


		/** True when the value is the empty key value. */
		public boolean compareValue(Object value) {
			return isEmptyValue(value);
		}
	}
}
