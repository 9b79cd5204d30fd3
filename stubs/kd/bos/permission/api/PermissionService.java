// Stand-in for the host platform's class kd.bos.permission.api.PermissionService.
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public interface PermissionService {
	/** 1 when the user holds the permission item. */
	int checkPermission(long userId, String permType, List<Long> orgIds, String appId, String entityNum,
			String permItemId);

	HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId);

	boolean hasEnableOldDataRule();

	/** The data rule of an entity for a user, or null when none restricts it. */
	QFilter getDataPermission(long userId, String appId, String entityNum);

	/** The data rule of a base data field for a user, or null when none restricts it. */
	QFilter getDataRuleForBdProp(long userId, String appId, MainEntityType entityType, String fieldKey,
			String permItemId, List<Long> orgIds, Map<String, Object> params);

	/** The field control rules of a form for a user, or null when there are none. */
	FieldControlRules getFieldControlRules(long userId, String appId, String entityNum);
}
