// Stand-in for the host platform's class kd.bos.isv.ISVService.
package kd.bos.isv;

public class ISVService {
	/** The current developer; its id is the system property "isv.id". */
	public static ISVInfo getISVInfo() {
		return new ISVInfo(System.getProperty("isv.id"));
	}
}
