// Stand-in for the host platform's class kd.bos.svc.util.permission.datarule.DataRulePermissionUtil.
package kd.bos.svc.util.permission.datarule;

import kd.bos.orm.query.QFilter;

public class DataRulePermissionUtil {
	/** The data rule of the user on the entity, or null when none restricts it (always here). */
	public static QFilter getDataRule(long userId, String appId, String entityNum) {
		return null;
	}
}
