// Stand-in for the host platform's class kd.bos.entity.property.AttachmentCountProp.
package kd.bos.entity.property;

/**
 * The number of attachments of a bill.
 */
public class AttachmentCountProp extends FieldProp {

	public AttachmentCountProp() {
		setPropertyType(Integer.class);
		setDefaultValue(0);
		setDbType(java.sql.Types.INTEGER);
	}
}
