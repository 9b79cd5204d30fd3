// Stand-in for the host platform's class kd.bos.servicehelper.license.LicenseServiceHelper.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
	/** The licence mode; the stand-in holds no licence and answers the restricted mode 2. */
	public static int getModeType() {
		return 2;
	}
}
