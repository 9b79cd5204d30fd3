// Stand-in for the host platform's class kd.bos.isv.ISVInfo.
package kd.bos.isv;

/** The developer (ISV) the installation belongs to. */
public class ISVInfo {
	private final String id;

	ISVInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
