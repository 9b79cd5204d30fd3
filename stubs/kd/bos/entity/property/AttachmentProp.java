// Stand-in for the host platform's class kd.bos.entity.property.AttachmentProp.
package kd.bos.entity.property;

/**
 * An attachment field: several attachment objects with limits on their count and size.
 */
public class AttachmentProp extends MulBasedataProp {

	private int maxAtmCount;
	private int maxAtmSize = 20;
	private String sortField;
	private String sortType;
	private String extendName;
	private boolean checkDuplicateFileName;

	public AttachmentProp() {
	}

	/** The most attachments allowed; 0 for no limit. */
	public int getMaxAtmCount() {
		return maxAtmCount;
	}

	public void setMaxAtmCount(int maxAtmCount) {
		this.maxAtmCount = maxAtmCount;
	}

	/** The largest attachment allowed, in MB. */
	public int getMaxAtmSize() {
		return maxAtmSize;
	}

	public void setMaxAtmSize(int maxAtmSize) {
		this.maxAtmSize = maxAtmSize;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	/** The allowed file extensions, comma separated; empty for any. */
	public String getExtendName() {
		return extendName;
	}

	public void setExtendName(String extendName) {
		this.extendName = extendName;
	}

	public boolean getCheckDuplicateFileName() {
		return checkDuplicateFileName;
	}

	public void setCheckDuplicateFileName(boolean checkDuplicateFileName) {
		this.checkDuplicateFileName = checkDuplicateFileName;
	}
}
