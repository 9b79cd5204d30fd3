package kd.bos.form.operate.imptapi;

import java.io.Serializable;
import java.util.Objects;

/**
 * An attachment created for an attachment field during import: the attachment record's key, or
 * only the uploaded file path while no record exists yet. Both are cleaned up when the bill fails.
 */
public class AttachmentFieldForImportDto implements Serializable {

	/**
	 * Keep this unchanged while the fields stay compatible, or stored instances cannot be read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	private final Object attachmentFieldPk;

	private final String filePath;

	public AttachmentFieldForImportDto(Object attachmentFieldPk, String filePath) {
		this.attachmentFieldPk = attachmentFieldPk;
		this.filePath = filePath;
	}

	public Object getAttachmentFieldPk() {
		return attachmentFieldPk;
	}

	public String getFilePath() {
		return filePath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AttachmentFieldForImportDto)) {
			return false;
		}
		AttachmentFieldForImportDto other = (AttachmentFieldForImportDto) o;
		// Equal only when both key and path match; two entries with the same path but different
		// keys stay distinct in sets and maps.
		return Objects.equals(attachmentFieldPk, other.attachmentFieldPk) && Objects.equals(filePath, other.filePath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(attachmentFieldPk, filePath);
	}

	@Override
	public String toString() {
		return "AttachmentFieldForImportDto{" +
				"attachmentFieldPk=" + attachmentFieldPk +
				", filePath='" + filePath + '\'' +
				'}';
	}
}
