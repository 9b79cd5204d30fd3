// Stand-in for the host platform's class kd.bos.dataentity.entity.OrmLocaleValue.
package kd.bos.dataentity.entity;

/**
 * The multi-language value of a field as the data store keeps it.
 */
public class OrmLocaleValue extends LocaleString {

	private static final long serialVersionUID = 1L;

	public OrmLocaleValue() {
	}
}
