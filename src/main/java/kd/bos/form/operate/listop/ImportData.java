/*
 * Opens the modal import start form ("bos_importstart") for the current list or bill, packing into
 * its custom parameters the entity, caption, permission data, selected main orgs, the first
 * enabled plugin and any enabled pre-install files. Before that, invokeOperation checks that the
 * operation exists, throttles repeat requests from the same page and, unless the request is routed
 * to a deployed "imp-exp" app, takes a concurrency slot whose id is passed to the form. When the
 * form closes, closedCallBack refreshes the calling list or bill. afterInvokeOperation replaces
 * the default operation log with an import-specific application log.
 */
package kd.bos.form.operate.listop;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.limiter.DuplicateLimiter;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.list.ListController;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.svc.util.OpExistChecker;

/**
 * Registered as the close callback of the form it opens, so closedCallBack runs when that form is
 * closed.
 */
public class ImportData extends DefaultDynamicFormOperate implements ICloseCallBack {
  private static final Log log = LogFactory.getLog(ImportData.class);

  private static final String BOS_IMPORT = "bos-import";

  private static final String EXPORTAPP = "imp-exp";

  public static final String CONCURRENTID = "concurrentID";

  /**
   * Import needs no selected rows, so it can run on an empty list.
   */
  public boolean needSelectData() { return false; }

  protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {
    if (this.getView() instanceof IListView) {
      List<Long> mainOrgIds = ((IListView)this.getView()).getSelectedMainOrgIds();
      // Null org ids are dropped first, so a selection holding only nulls is checked against org
      // 0, just like an empty one.
      mainOrgIds.removeIf(id -> id == null);
      if (mainOrgIds.isEmpty())
        this.doPermission(result, this.getPermissionItemId(), 0L);
      else
        this.doPermission(result, this.getPermissionItemId(), mainOrgIds);
    } else {
      // Outside a list, the inherited mainOrgId is used, or 0 when it is null.
      this.doPermission(result, this.getPermissionItemId(), (mainOrgId != null) ? mainOrgId : 0L);
    }
    // Returns 1 on every path.
    return 1;
  }

  public OperationResult invokeOperation() {
    // Returns null when the operation does not exist for this entity, type and view, without
    // opening any form.
    Boolean opExist = OpExistChecker.check(this.getEntityId(), this.getType(), this.getView());
    if (!opExist) {
      return null;
    }
    // The limiter is keyed on the entity id and page id, so repeat clicks on one page are
    // throttled while other pages are unaffected.
    boolean isDuplicate = DuplicateLimiter.acquire("IMPORT_DUPLICATE", this.getEntityId(), this.getView().getPageId());
    if (!isDuplicate) {
      this.getView().showTipNotification(ResManager.loadKDString("操作过于频繁，请稍后再试。", "ImportDataSave_18", "bos-import", new Object[0]));
      return new OperationResult();
    }
    FormShowParameter showParameter = createShowParameter();
    String concurrentID = null;
    String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
    // A concurrency slot is taken only when the service app id is blank or no "imp-exp" app is
    // deployed; otherwise concurrentID stays null and no slot is used.
    if (!StringUtils.isNotBlank(routeAppId) || !ServiceLookup.hasDeployedAppId("imp-exp")) {
      ConcurrencyLimiter acquire;
      try {
        // When the "importList" limit is reached, the user gets a tip and an empty result, and the
        // form is not opened.
        acquire = ConcurrencyLimiter.acquire("IMPORT_LIMIT", "importList");
      } catch (AcquireFailedException e) {
        this.getView().showTipNotification(ResManager.loadKDString("为了保障您的业务顺利，系统对导入操作进行了限流。当前导入操作次数已达上限，请等候其他用户导入操作完成后再操作。", "ImportDataSave_17", "bos-import", new Object[0]));
        return new OperationResult();
      }
      concurrentID = acquire.getConcurrentID();
    }
    // The slot id goes to the import form only when one was acquired.
    if (StringUtils.isNotEmpty(concurrentID)) {
      showParameter.setCustomParam("concurrentID", concurrentID);
    }
    this.getView().showForm(showParameter);
    return new OperationResult();
  }

  protected FormShowParameter createShowParameter() {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("bos_importstart");
    Map<String, Object> parameter = getParameter();
    // The operation's parameters become the form's initial custom params; the later setCustomParam
    // calls add keys on top of them.
    if (parameter != null && !parameter.isEmpty()) {
      showParameter.setCustomParams(parameter);
    }
    String entityId = null;
    String listName = null;
    String curFormId = null;
    IFormView view = this.getView();
    FormShowParameter formShowParameter = view.getFormShowParameter();
    // For a list, entity, form id and caption come from the cached config of the list's bill form;
    // for a bill, from the view itself. For any other view, the three stay null.
    if (view instanceof IListView) {
      IListView listview = (IListView)view;
      FormConfig config = FormMetadataCache.getFormConfig(listview.getBillFormId());
      entityId = config.getEntityTypeId();
      curFormId = listview.getBillFormId();
      listName = config.getCaption().toString();
      showParameter.setCustomParam("BillTypeId", ((ListShowParameter)formShowParameter).getBillTypeId());
    } else if (view instanceof IBillView) {
      entityId = view.getEntityId();
      curFormId = view.getFormShowParameter().getFormId();
      String caption = formShowParameter.getCaption();
      if (StringUtils.isNotBlank(caption)) {
        listName = caption;
      } else {
        // A bill with a blank caption falls back to its form config caption, or to "" when it has
        // no config.
        listName = (formShowParameter.getFormConfig() != null) ? formShowParameter.getFormConfig().getCaption().toString() : "";
      }
    }
    showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
    showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
    showParameter.setCustomParam("BillFormId", entityId);
    showParameter.setCustomParam("CurFormIdImport", curFormId);
    showParameter.setCustomParam("ListName", listName);
    showParameter.setCustomParam("OperateKey", this.getOperateKey());
    showParameter.setCustomParam("PermissionItemId", this.getPermissionItemId());
    showParameter.setCustomParam("RealPermissionEntityId", this.getRealPermissionEntityId());
    List<Long> mainOrgIds = null;
    // Only non-empty org lists are sent as a JSON array; a bill view adds its single mainOrgId
    // only when that id is non-null.
    if (view instanceof IListView)
      mainOrgIds = ((IListView)this.getView()).getSelectedMainOrgIds();
    else if (mainOrgId != null) {
      mainOrgIds = new ArrayList<>();
      mainOrgIds.add(mainOrgId);
    }
    if (mainOrgIds != null && !mainOrgIds.isEmpty())
      showParameter.setCustomParam("MainOrgIds", JSONArray.toJSONString(mainOrgIds));
    showParameter.setCustomParam("OperateName", this.getOperateName().toString());
    log.debug("before-show-import-data------billformid=" + entityId + ", appid=" + formShowParameter.getAppId() + ", service_appid=" + formShowParameter.getServiceAppId());
    // Only the first plugin whose "Enabled" is Boolean.TRUE is passed on, with its class name and
    // its type as a string; a string "true" does not count.
    List<Map<String, Object>> plugins = (parameter != null) ? (List<Map<String, Object>>)parameter.get("plugins") : null;
    if (plugins != null && plugins.size() > 0)
      for (Map<String, Object> p : plugins) {
        if (Boolean.TRUE.equals(p.get("Enabled"))) {
          showParameter.setCustomParam("ImportPlugin", p.get("ClassName"));
          showParameter.setCustomParam("ImportPlugin_type", String.valueOf(p.get("Type")));
          break;
        }
      }
    List<Map<String, Object>> preinsfiles = (parameter != null) ? (List<Map<String, Object>>)parameter.get("preinsfiles") : null;
    if (preinsfiles != null && !preinsfiles.isEmpty()) {
      // Entries whose "enabled" is not Boolean.TRUE are removed from the parameter's list itself,
      // and "PreInsFiles" is set only if any entries remain.
      preinsfiles.removeIf(p -> !Boolean.TRUE.equals(p.get("enabled")));
      if (!preinsfiles.isEmpty())
        showParameter.setCustomParam("PreInsFiles", preinsfiles);
    }
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    // The "listoperation" action id and this class name route the form's close event back to
    // closedCallBack.
    CloseCallBack closeCallBack = new CloseCallBack(getClass().getName(), "listoperation");
    showParameter.setCloseCallBack(closeCallBack);
    return showParameter;
  }

  public void closedCallBack(ClosedCallBackEvent closedcallbackevent) {
    Object controller = closedcallbackevent.getSource();
    // A tree list makes its root visible and refreshes, while a plain list clears its selection
    // before refreshing; a bill form just updates its view.
    if (controller instanceof ListController) {
      IListView listView = (IListView)((ListController)closedcallbackevent.getSource()).getView();
      ITreeListView treeListView = listView.getTreeListView();
      if (treeListView != null) {
        treeListView.getTreeView().setRootVisible(true);
        treeListView.refresh();
      } else {
        listView.clearSelection();
        listView.refresh();
      }
    } else if (controller instanceof FormController) {
      ((FormController)controller).getView().updateView();
    }
  }

  @Override
  protected void afterInvokeOperation(OperationResult opResult) {
    // The default log write is cancelled on opResult before the super call, and this app log is
    // written in its place, using the localized "clicked ... succeeded" message and the inherited
    // mainOrgId.
    if (isLogEnable()) {
      ILogService logService = (ILogService)ServiceFactory.getService(ILogService.class);
      opResult.setCancelWriteLog(true);
      String msg = String.format(ResManager.loadKDString("点击“%s”按钮执行成功。", "ImportData_1", "bos-import", new Object[0]), new Object[] { this.getOperateName().getLocaleValue() });
      AppLogInfo logInfo = buildLogInfo(msg, mainOrgId);
      OpLogAppInfo opLogAppInfo = ImportOperationLog.getInstance().reBuildAppInfo(this.getOperateKey(), this.getOperateName(), logInfo);
      logService.addLog(opLogAppInfo);
    }
    super.afterInvokeOperation(opResult);
  }
}
