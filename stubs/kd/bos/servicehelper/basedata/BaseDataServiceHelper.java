// Stand-in for the host platform's class kd.bos.servicehelper.basedata.BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
	/** Whether the base data is shared by org control rules; the stand-in has no such rules. */
	public static boolean checkBaseDataCtrl(String entityNum) {
		return false;
	}
}
