/*
 * Checks whether the current user holds a function permission for an import and reports a refusal.
 * validatePermission asks PermissionService once for all main organisations, using the dimension
 * chosen by getPermType, and on refusal writes an error into the caller's OperationResult.
 * doFailCheckRight then joins the recorded messages and shows them on the view, so it is meant to
 * run after a failed validatePermission.
 */
package kd.bos.form.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

/**
 * 引入的功能权限校验
 */
public class ImportPermissionService {

	// 按主组织校验的权限维度；没有主组织的业务对象不分维度
	private static final String PERM_TYPE_ORG = "DIM_ORG";
	private static final String PERM_TYPE_NONE = "DIM_NONE";

	/**
	 * 校验当前用户在各主组织下是否有该权限项；无权时把错误写入参数中的结果
	 */
	public boolean validatePermission(ImportPermissionParam param) {
		// The ids are copied so that dropping nulls and adding 0 leave the parameter's own list
		// unchanged.
		List<Long> mainOrgIds = param.getMainOrgIds() == null ? new ArrayList<>(1)
				: new ArrayList<>(param.getMainOrgIds());
		mainOrgIds.removeIf(Objects::isNull);
		if (mainOrgIds.isEmpty()) {
			// With no usable organisation, 0 is checked as the only one, e.g. a null list or
			// [null] becomes [0].
			mainOrgIds.add(0L);
		}
		long userId = Long.parseLong(RequestContext.get().getUserId());
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		// The dimension and entity come from the real entity, while the message below names the
		// current entity.
		int result = permissionService.checkPermission(userId, getPermType(param.getRealEntityId()), mainOrgIds,
				param.getBizAppId(), param.getRealEntityId(), param.getPermissionItemId());
		// Only a result of 1 grants; any other value counts as refused.
		if (result == 1) {
			return true;
		}
		OperationResult operationResult = param.getResult();
		// Without a result object the refusal is only returned, with no message kept.
		if (operationResult != null) {
			String msg = String.format(ResManager.loadKDString("您没有“%1$s”的“%2$s”操作的功能权限。",
					"ImportPermissionService_0", "bos-import"), getCaption(param.getCurrentEntityId()),
					param.getOperateName());
			ValidateResult validateResult = new ValidateResult();
			validateResult.addErrorInfo(new ValidationErrorInfo("", "", 0, 0, "001", "", msg, ErrorLevel.Error));
			operationResult.setSuccess(false);
			// Stored under "permission" so doFailCheckRight can read it back from the validate
			// errors.
			operationResult.getValidateResult().addValidateError("permission", validateResult);
		}
		return false;
	}

	/**
	 * 把权限校验的错误提示给用户
	 */
	public void doFailCheckRight(IFormView view, OperationResult operationResult) {
		StringBuilder sb = new StringBuilder();
		for (ValidateResult validateResult : operationResult.getValidateResult().getValidateErrors()) {
			for (IOperateInfo errInfo : validateResult.getAllErrorInfo()) {
				sb.append(errInfo.getMessage());
			}
		}
		// Fallback when nothing was recorded, e.g. when validatePermission was called without a
		// result.
		if (sb.length() == 0) {
			sb.append(ResManager.loadKDString("没有操作权限。", "ImportPermissionService_1", "bos-import"));
		}
		view.showErrorNotification(sb.toString());
	}

	/**
	 * 业务对象的权限维度：有主组织按组织校验
	 */
	public static String getPermType(String entityId) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
		// An entity that is not found, or has a blank main org, gets DIM_NONE.
		return entityType != null && StringUtils.isNotBlank(entityType.getMainOrg()) ? PERM_TYPE_ORG : PERM_TYPE_NONE;
	}

	private static String getCaption(String entityId) {
		// A blank id gives an empty caption in the message.
		if (StringUtils.isBlank(entityId)) {
			return "";
		}
		return FormMetadataCache.getFormConfig(entityId).getCaption().toString();
	}
}
