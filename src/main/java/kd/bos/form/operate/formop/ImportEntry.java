/*
 * Runs the bill-entry import action from an open bill view by opening the modal
 * "bos_importentry_start" form. invokeOperation rejects list views and bills that have no entry
 * entity, then writes the operate key, page id, permission item, real permission entity and
 * operate name into the page cache. createShowParameter reads those cached values back into the
 * new form's custom parameters, so it needs invokeOperation to have run first. The form's close
 * callback refreshes the invoking view, and confirmCallBack opens the same form again when a
 * "confirm_import" message box is answered Yes.
 */
package kd.bos.form.operate.formop;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.plugin.importentry.ImportEntryParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormController;

/**
 * 单据体导入操作
 *
 */
public class ImportEntry extends DefaultDynamicFormOperate implements ICloseCallBack, IConfirmCallBack {

	private static final Log log = LogFactory.getLog(ImportEntry.class);

	/**
	 * Callback id that confirmCallBack matches before it reopens the import form.
	 */
	private static final String CONFIRM_IMPORT = "confirm_import";

	/**
	 * These keys are used both as page cache keys in invokeOperation and as custom parameter names
	 * in createShowParameter, so the two methods must keep using the same strings.
	 */
	private static final String OPERATEKEY = "OperateKey";

	private static final String TOPPAGEID = "topPageId";

	private static final String PERMISSIONITEMID = "PermissionItemId";

	private static final String REALPERMISSIONENTITYID = "RealPermissionEntityId";

	private static final String OPERATENAME = "OperateName";



	@Override
	protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult operationResult) {
		if (getView() instanceof IBillView) {
			// Permission is checked only for bill views, and an org id of 0 is passed when no main
			// org is set.
			doPermission(operationResult, getPermissionItemId(), mainOrgId != null ? mainOrgId.longValue() : 0L);
		}
		// Returns 1 on both branches; any permission outcome travels through operationResult, not
		// through this value.
		return 1;
	}

	@Override
	public boolean needSelectData() {
		// No rows need to be selected because the import targets the bill that is already open.
		return false;
	}

	@Override
	public OperationResult invokeOperation() {
		// A list view gets an error notification and a null result, and nothing is cached or
		// opened.
		if (!(getView() instanceof IBillView)) {
			this.getView().showErrorNotification(ResManager.loadKDString("列表不支持该操作。","ImportTemplatePlugin_25","bos-import",new Object[0]));
			return null;
		}
		Map<String, EntityType> allEntities = getView().getModel().getDataEntityType().getAllEntities();
		// Succeeds as soon as any entity of the bill is an EntryType; otherwise the user gets an
		// error and nothing opens.
		Optional<EntityType> anyEntry = allEntities.values().stream().filter(i->i instanceof EntryType).findAny();
		if (!anyEntry.isPresent()) {
			this.getView().showErrorNotification(ResManager.loadKDString("当前单据不存在单据体，不支持单据体导入。","ImportTemplatePlugin_29","bos-import",new Object[0]));
			return null;
		}
		IFormView view = this.getView();
		// These cache writes must come before createShowParameter, which reads them back; a later
		// Yes in confirmCallBack also relies on them still being in the cache.
		view.getPageCache().put(OPERATEKEY, this.getOperateKey());
		view.getPageCache().put(TOPPAGEID, getView().getPageId());
		view.getPageCache().put(PERMISSIONITEMID, this.getPermissionItemId());
		view.getPageCache().put(REALPERMISSIONENTITYID, this.getRealPermissionEntityId());
		view.getPageCache().put(OPERATENAME, this.getOperateName().toString());
		FormShowParameter showParameter = createShowParameter();
		this.getView().showForm(showParameter);
		// Returns null on every path; the import itself happens in the opened form.
		return null;
	}

	protected FormShowParameter createShowParameter() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_importentry_start");
		Map<String,Object> parameter = this.getParameter();
		// 默认不触发导入插件
		showParameter.setCustomParam("firePlugin",Boolean.FALSE);
		if((parameter != null) && (!parameter.isEmpty())) {
			showParameter.setCustomParams(parameter);
			//对代码调用导入操作配置的参数作统一处理，由parameter对象转成ImportEntryParameter
			Object settingParameter = parameter.get("parameter");
			// That value must be a String of ImportEntryParameter JSON, because of the cast below;
			// its firePlugin flag overrides the default.
			if(StringUtils.isNotBlank(settingParameter))
			{
				ImportEntryParameter importEntryParameter =SerializationUtils.fromJsonString((String) settingParameter,
						ImportEntryParameter.class);
				showParameter.setCustomParam("firePlugin",importEntryParameter.isFirePlugin());
			}

		}
		String billFormId = null;
		String listName = null;
		IFormView view = this.getView();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		billFormId = view.getEntityId();
		String caption = formShowParameter.getCaption();
		// The caption from the show parameter wins; otherwise the form config caption is used, and
		// an empty name if there is no config.
		if (StringUtils.isNotBlank(caption)) {
			listName = caption;
		} else {
			listName = formShowParameter.getFormConfig() != null ?  formShowParameter.getFormConfig().getCaption().toString() : "";
		}
		showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
		showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
		showParameter.setCustomParam("BillFormId", billFormId);
		showParameter.setCustomParam("ListName", listName);
		showParameter.setCustomParam(OPERATEKEY, this.getView().getPageCache().get(OPERATEKEY));
		showParameter.setCustomParam(TOPPAGEID, this.getView().getPageCache().get(TOPPAGEID));
		showParameter.setCustomParam(PERMISSIONITEMID, this.getView().getPageCache().get(PERMISSIONITEMID));
		showParameter.setCustomParam(REALPERMISSIONENTITYID, this.getView().getPageCache().get(REALPERMISSIONENTITYID));
		// Passed on only when a nonblank value is already in the page cache; this class never
		// writes that key.
		String importEntryTypeVisible = this.getView().getPageCache().get("ImportEntryTypeVisible");
		if(StringUtils.isNotBlank(importEntryTypeVisible)) {
			showParameter.setCustomParam("ImportEntryTypeVisible",importEntryTypeVisible);
		}
		// The callback names this class with id "listoperation"; closedCallBack does not check the
		// id.
		CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
		showParameter.setCloseCallBack(closeCallBack);
		List<Long> mainOrgIds = null;
		// At most one org id is sent, serialized as a JSON array, for example mainOrgId 100 gives
		// "[100]".
		if (this.mainOrgId != null) {
			mainOrgIds = new ArrayList<>();
			mainOrgIds.add(mainOrgId);
		}
		if (mainOrgIds != null && !mainOrgIds.isEmpty()) {
			showParameter.setCustomParam("MainOrgIds", JSONArray.toJSONString(mainOrgIds));
		}
		showParameter.setCustomParam(OPERATENAME, this.getView().getPageCache().get(OPERATENAME));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		return showParameter;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		if (CONFIRM_IMPORT.equals(e.getCallBackId())) {
			// Any other callback id or answer leaves the form closed.
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				FormShowParameter showParameter = createShowParameter();
				this.getView().showForm(showParameter);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// 导入页面关闭后刷新当前表单
		Object controller = closedCallBackEvent.getSource();
		// The event source is cast to FormController, so any other source type throws; the refresh
		// makes the imported entry rows visible.
		IFormView view = ((FormController) controller).getView();
		view.updateView();
	}

}
