/*
 * Opens the import-result list for the current list or bill: a "bos_list" over "bos_importlog",
 * filtered to the current user's log rows whose name matches the entity caption or whose source
 * object is this entity. When the view sits under a different main view, it reuses a log page
 * whose id is built from both page ids, or else opens one in a new main tab; otherwise it opens
 * the list modally.
 */
package kd.bos.form.operate.listop;

import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.svc.util.OpExistChecker;

public class ImportDetails extends DefaultDynamicFormOperate {
  public boolean needSelectData() {
    return false;
  }

  public OperationResult invokeOperation() {
    Boolean opExist = OpExistChecker.check(this.getEntityId(), this.getType(), this.getView());
    if (!opExist) {
      return null;
    }
    String mainEntityDisplayName = this.getView().getFormShowParameter().getCaption();
    // A blank caption falls back to the form config caption in the current locale.
    if (StringUtils.isBlank(mainEntityDisplayName)) {
      mainEntityDisplayName = this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
    }
    String filterEntityName = getFilterEntityName();
    ListShowParameter showParameter = new ListShowParameter();
    showParameter.setCaption(String.format(ResManager.loadKDString("%s导入结果", "ImportDetails_1", "bos-import", new Object[0]), new Object[] { mainEntityDisplayName }));
    showParameter.setFormId("bos_list");
    showParameter.setBillFormId("bos_importlog");
    showParameter.setListFilterParameter(buildListFilterParameter(filterEntityName));
    showParameter.setCustomParam("MainEntityDisplayName", mainEntityDisplayName);
    showParameter.setCustomParam("MainEntityId", getMainEntityId());
    injectParentShowParameter(showParameter);
    IFormView view = getView();
    IFormView mainView = view.getMainView();
    // Only a view embedded under a main view with a different page id gets the tab behaviour; a
    // top-level view opens the log list modally.
    if (mainView != null && !mainView.getPageId().equals(view.getPageId())) {
      // The id is the same for the same pair of pages, e.g. page "p1" under main "m1" gives
      // "bos_importlogp1m1", so reopening finds the existing page.
      String importLogPageId = "bos_importlog" + getView().getPageId() + getView().getMainView().getPageId();
      showParameter.setPageId(importLogPageId);
      IFormView importLogFormView = getView().getViewNoPlugin(importLogPageId);
      // An already-open log page is activated and its pending actions are sent, instead of showing
      // the form again.
      if (importLogFormView != null) {
        importLogFormView.activate();
        getView().sendFormAction(importLogFormView);
      } else {
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
      } 
    } else {
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      view.showForm(showParameter);
    } 
    // Returns null on every path.
    return null;
  }

  private void injectParentShowParameter(ListShowParameter showParameter) {
    showParameter.setCustomParam("ParentEntityId", getEntityId());
  }

  /**
   * Gives the bill form's caption for a list, or the caption or config caption for a bill, and
   * null for any other view.
   */
  private String getFilterEntityName() {
    String listName = null;
    IFormView view = this.getView();
    if (view instanceof IListView) {
      IListView listview = (IListView)view;
      FormConfig config = FormMetadataCache.getFormConfig(listview.getBillFormId());
      listName = config.getCaption().toString();
    } else if (view instanceof IBillView) {
      FormShowParameter formShowParameter = view.getFormShowParameter();
      String caption = formShowParameter.getCaption();
      if (StringUtils.isNotBlank(caption)) {
        listName = caption;
      } else {
        listName = (formShowParameter.getFormConfig() != null) ? formShowParameter.getFormConfig().getCaption().toString() : "";
      } 
    } 
    return listName;
  }

  /**
   * Gives the list's bill form id, or the bill's entity type id from its form config, or "" when a
   * bill has no config; other views give null.
   */
  private String getMainEntityId() {
    String mainEntityId = null;
    IFormView view = this.getView();
    if (view instanceof IListView) {
      IListView listview = (IListView)view;
      mainEntityId = listview.getBillFormId();
    } else if (view instanceof IBillView) {
      FormShowParameter formShowParameter = view.getFormShowParameter();
      mainEntityId = (formShowParameter.getFormConfig() != null) ? formShowParameter.getFormConfig().getEntityTypeId() : "";
    } 
    return mainEntityId;
  }

  private ListFilterParameter buildListFilterParameter(String mainEntityDisplayName) {
    String userIdStr = RequestContext.get().getUserId();
    // Long.parseLong throws NumberFormatException if the user id is not numeric.
    Long userId = Long.parseLong(userIdStr);
    // Combines the caption match on "name" or the entity match on "sourceobj" with a "creator"
    // condition on the current user, and passes the filter in serialized form.
    QFilter f1 = (new QFilter("name", "=", mainEntityDisplayName)).or("sourceobj", "=", getEntityId()).and("creator", "=", userId);
    ListFilterParameter listFilterParameter = new ListFilterParameter();
    listFilterParameter.setQFilter(f1.toSerializedString());
    return listFilterParameter;
  }
}
