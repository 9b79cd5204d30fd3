// Stand-in for the host platform's class kd.bos.entity.property.GeoPointProp.
package kd.bos.entity.property;

/**
 * A map location field, held as text.
 */
public class GeoPointProp extends FieldProp {

	public GeoPointProp() {
		setPropertyType(String.class);
		setDbType(java.sql.Types.VARCHAR);
	}
}
