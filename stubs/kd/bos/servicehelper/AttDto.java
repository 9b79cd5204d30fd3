// Stand-in for the host platform's class kd.bos.servicehelper.AttDto.
package kd.bos.servicehelper;

/** A stored file to bind to an attachment panel. */
public class AttDto {
	private String attKey;
	private String path;
	private Long size;

	public String getAttKey() {
		return attKey;
	}

	public void setAttKey(String attKey) {
		this.attKey = attKey;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}
}
