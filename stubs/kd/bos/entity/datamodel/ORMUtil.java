// Stand-in for the host platform's class kd.bos.entity.datamodel.ORMUtil.
package kd.bos.entity.datamodel;

/**
 * ORM helpers of the data model.
 */
public class ORMUtil {

	/**
	 * Finds the id of an administrative division by its full name. The stand-in keeps no division
	 * data yet, so no division is found.
	 */
	public static Object getAdminDivisionByName(String fullName) {
		return null;
	}
}
