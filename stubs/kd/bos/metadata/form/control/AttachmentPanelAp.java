// Stand-in for the host platform's class kd.bos.metadata.form.control.AttachmentPanelAp.
package kd.bos.metadata.form.control;

import kd.bos.metadata.AbstractElement;

/**
 * The layout of an attachment panel: how many files of what size it takes, how they are sorted,
 * which extensions are allowed and whether duplicate file names are refused.
 */
public class AttachmentPanelAp extends AbstractElement {

	private int maxAtmCount;
	private int maxAtmSize;
	private String sortField;
	private String sortType;
	private String extendName;
	private boolean checkDuplicateFileName;

	public int getMaxAtmCount() {
		return this.maxAtmCount;
	}

	public void setMaxAtmCount(int maxAtmCount) {
		this.maxAtmCount = maxAtmCount;
	}

	public int getMaxAtmSize() {
		return this.maxAtmSize;
	}

	public void setMaxAtmSize(int maxAtmSize) {
		this.maxAtmSize = maxAtmSize;
	}

	public String getSortField() {
		return this.sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public String getSortType() {
		return this.sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	public String getExtendName() {
		return this.extendName;
	}

	public void setExtendName(String extendName) {
		this.extendName = extendName;
	}

	public boolean getCheckDuplicateFileName() {
		return this.checkDuplicateFileName;
	}

	public void setCheckDuplicateFileName(boolean checkDuplicateFileName) {
		this.checkDuplicateFileName = checkDuplicateFileName;
	}
}
