// Stand-in for the host platform's class kd.bos.form.operate.FormOperate.
package kd.bos.form.operate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;

/**
 * An operation run on a form: its key, name, type, entity, parameters and the view it acts on.
 */
public abstract class FormOperate {

	private IFormView view;
	private String entityId;
	private String operateKey;
	private LocaleString operateName;
	private String type;
	private String permissionItemId;
	private String realPermissionEntityId;
	private Map<String, Object> parameter;
	private boolean logEnable;

	protected Long mainOrgId;

	public IFormView getView() {
		return this.view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public String getEntityId() {
		return this.entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getOperateKey() {
		return this.operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public LocaleString getOperateName() {
		return this.operateName;
	}

	public void setOperateName(LocaleString operateName) {
		this.operateName = operateName;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPermissionItemId() {
		return this.permissionItemId;
	}

	public String getRealPermissionEntityId() {
		return this.realPermissionEntityId;
	}

	public Map<String, Object> getParameter() {
		return this.parameter;
	}

	public void setParameter(Map<String, Object> parameter) {
		this.parameter = parameter;
	}

	public boolean isLogEnable() {
		return this.logEnable;
	}

	public boolean needSelectData() {
		return true;
	}

	/**
	 * Checks the operation right; the answer is 1 when the check ran.
	 */
	protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {
		doPermission(result, getPermissionItemId(), mainOrgId != null ? mainOrgId.longValue() : 0L);
		return 1;
	}

	/**
	 * Permission checks grant in the stand-in, so the result is left as it is.
	 */
	protected void doPermission(OperationResult result, String permissionItemId, long orgId) {
	}

	protected void doPermission(OperationResult result, String permissionItemId, List<Long> orgIds) {
	}

	public abstract OperationResult invokeOperation();

	/** Runs the operation as the host does: invokeOperation, then afterInvokeOperation with its result. */
	public OperationResult execute() {
		OperationResult result = invokeOperation();
		if (result != null) {
			afterInvokeOperation(result);
		}
		return result;
	}

	protected void afterInvokeOperation(OperationResult opResult) {
	}

	protected AppLogInfo buildLogInfo(String opDescription, Long orgId) {
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setBizObjID(getEntityId());
		logInfo.setOpName(getOperateName() != null ? getOperateName().getLocaleValue() : null);
		logInfo.setOpDescription(opDescription);
		return logInfo;
	}
}
