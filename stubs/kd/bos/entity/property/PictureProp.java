// Stand-in for the host platform's class kd.bos.entity.property.PictureProp.
package kd.bos.entity.property;

/**
 * A picture field, holding the picture path as text.
 */
public class PictureProp extends FieldProp {

	private long maxImgSize;

	public PictureProp() {
		setPropertyType(String.class);
		setDbType(java.sql.Types.VARCHAR);
	}

	/** The largest picture allowed, in MB; 0 for no limit. */
	public long getMaxImgSize() {
		return maxImgSize;
	}

	public void setMaxImgSize(long maxImgSize) {
		this.maxImgSize = maxImgSize;
	}
}
