/*
 * Checks whether the current user may run an import operation on an entity, and records a refusal
 * in an OperationResult. validatePermission and doFailCheckRight hand off to one
 * ImportPermissionService held by each plugin instance. The deprecated methods take an older
 * route: checkRightInListForm cleans the org list, doPermission asks checkFunctionPermission, and
 * checkFunctionPermission calls the platform PermissionService for the request's user.
 */
package kd.bos.form.plugin;

import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public class ImportPermissionPlugin extends AbstractFormPlugin {

	
	/**
	 * Loaded once per instance; doPermission passes it to loadResFormat as the pattern, with %1
	 * filled by the entity caption and %2 by the operation name.
	 */
	private final String NO_OPERATE_PERMISSION_MSG_TYPE = ResManager.loadKDString("您没有“%1”的“%2”操作的功能权限。", "ImportStartPlugin_1",
            "bos-import", new Object[]{});

    private final ImportPermissionService importPermissionService = new ImportPermissionService();

    protected boolean validatePermission(ImportPermissionParam permissionParam) {
        return importPermissionService.validatePermission(permissionParam);
    }

    @Deprecated
    protected int hasRight(OperationResult operationResult, String permissionItemId, String realPermissionEntityId,
                           String currentEntityId, String operateName, List<Long> mainOrgIds, String bizAppId) {
        // Packs the loose arguments into a parameter object, so this deprecated entry point runs
        // the same service check as validatePermission.
        ImportPermissionParam permissionParam = new ImportPermissionParam.Buidler().
                setBizAppId(bizAppId).
                setMainOrgIds(mainOrgIds).setRealEntityId(realPermissionEntityId).
                setCurrentEntityId(currentEntityId).setOperateName(operateName).
                setPermissionItemId(permissionItemId).setResult(operationResult).build();
        boolean hasPermission = validatePermission(permissionParam);
        // Keeps the old integer contract: 1 when allowed, 0 when refused.
        return hasPermission ? 1 : 0;
    }
    
    @Deprecated
    protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult operationResult, String permissionItemId, String realPermissionEntityId, String currentEntityId, String operateName, List<Long> mainOrgIds, String bizAppId) {
        // Changes the caller's list in place. Nulls are dropped, and an empty list becomes the
        // single org id 0, so [null] turns into [0] and [null, 7] into [7].
        mainOrgIds.removeIf(Objects::isNull);
        if (mainOrgIds.isEmpty()) {
            mainOrgIds.add(0L);
        }
        doPermission(operationResult, permissionItemId, mainOrgIds, realPermissionEntityId, currentEntityId, operateName, bizAppId);
        // Returns 1 whatever the check found; a refusal shows only in operationResult.
        return 1;
    }

    @Deprecated
    protected void doPermission(OperationResult operationResult, String permissionItemId, List<Long> mainOrgIds, String realPermissionEntityId, String currentEntityId, String operateName, String bizAppId) {

        // Any code other than 1 from the permission service counts as a refusal.
        if (checkFunctionPermission(mainOrgIds, permissionItemId, realPermissionEntityId, bizAppId) != 1) {
            ValidateResult validateResult = new ValidateResult();
            // The caption in the message comes from the form config of currentEntityId, while the
            // check itself used realPermissionEntityId.
            ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "",
                    // 您没有%1的%2操作的功能权限。
            		ResManager.loadResFormat(NO_OPERATE_PERMISSION_MSG_TYPE, "FormOperate_5", "bos-form-core",
                            FormMetadataCache.getFormConfig(currentEntityId).getCaption().toString(), operateName), ErrorLevel.Error);
            validateResult.addErrorInfo(info);
            operationResult.setSuccess(false);
            operationResult.getValidateResult().addValidateError("permission", validateResult);
        }
    }
    
    @Deprecated
    protected int checkFunctionPermission(List<Long> mainOrgIds, String permissionItemId, String realPermissionEntityId, String bizAppId) {
        // The request's user id is a string; parseLong throws NumberFormatException if it is not a
        // decimal long.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        // The permission type is derived from realPermissionEntityId, which is also the entity
        // being checked.
        return permissionService.checkPermission(userId, ImportPermissionService.getPermType(realPermissionEntityId), mainOrgIds, bizAppId, realPermissionEntityId, permissionItemId);
    }

    protected void doFailCheckRight(OperationResult operationResult) {
        importPermissionService.doFailCheckRight(this.getView(), operationResult);
    }
}
