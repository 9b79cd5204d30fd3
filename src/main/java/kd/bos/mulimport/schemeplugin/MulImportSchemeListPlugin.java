/*
 * Handles the import-scheme list's toolbar and hyperlink events and opens the scheme form
 * (bos_multi_importstart) in a new main tab. beforeItemClick cancels copy and import unless
 * exactly one row is selected, which is what lets itemClick read the first selected row without
 * checking. The new, copy, import and hyperlink paths all end in showScheme, which builds the form
 * parameters from a scheme id and an open type taken from SchemeOpenTypeEnum. That form's close is
 * routed to MulImportAutoDeleteFile. setFilter removes any status filter from the list query.
 */
package kd.bos.mulimport.schemeplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mulimport.schemeplugin.model.SchemeOpenTypeEnum;
import kd.bos.mulimport.stepplugin.MulImportAutoDeleteFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MulImportSchemeListPlugin extends AbstractListPlugin {
	private static final String BOS_IMPORT = "bos-import";
	@Override
	public void beforeItemClick(BeforeItemClickEvent event) {
		String key = event.getItemKey();
		if ("tblcopy".equals(key) || "tblimport".equals(key)) {
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			// An empty selection shows a tip and cancels, so itemClick never runs with zero rows.
			if (rows.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
						"ImportLogDeleteFileListPlugin_5", BOS_IMPORT, new Object[] {}));
				event.setCancel(true);
			} else if (rows.size() > 1) {
				getView().showTipNotification(
						ResManager.loadKDString("只能选择一条方案进行操作。", "MulImportSchemePlugin_6", BOS_IMPORT, new Object[] {}));
				event.setCancel(true);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("tblnew".equals(key)) {
			showScheme(null, SchemeOpenTypeEnum.NEW.getType());
		} else if ("tblcopy".equals(key) || "tblimport".equals(key)) {
			// Copy and import share the same path and differ only in the open type passed on.
			int openType = "tblcopy".equals(key) ? SchemeOpenTypeEnum.COPY.getType() : SchemeOpenTypeEnum.IMPORT.getType();
			BillList billList = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			// Index 0 is always present here, since beforeItemClick cancels the click unless
			// exactly one row is selected.
			Object id = rows.get(0).getPrimaryKeyValue();
			showScheme(id, openType);
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// When the list is opened as an F7 lookup, the method returns without cancelling, so the
		// framework's own hyperlink behaviour runs.
		if (getView().getFormShowParameter() instanceof ListShowParameter) {
			boolean isFromF7 = ((ListShowParameter) getView().getFormShowParameter()).isLookUp();
			if (isFromF7) {
				return;
			}
		}
		// Outside lookup mode, the default hyperlink action is cancelled so the scheme form opens
		// instead.
		args.setCancel(true);
		BillList billList = (BillList) this.getControl("billlistap");
		showScheme(billList.getFocusRowPkId(), SchemeOpenTypeEnum.OPEN.getType());
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		// The match on the property name ignores case, so both "status" and "STATUS" filters are
		// removed.
		qFilters.removeIf(qFilter -> qFilter.getProperty().equalsIgnoreCase("status"));
	}

	// 方法：打开多文件导入方案页面
	// 参数：Object id-基础资料id; int type-打开方式
	private void showScheme(Object id, int type) {
		getView().showForm(getSchemeShowParameter(id, type));
	}

	// 方法：获取多文件导入方案页面FormShowParameter
	// 参数：Object id-基础资料id; int type-打开方式
	private FormShowParameter getSchemeShowParameter(Object id, int type) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_multi_importstart");
		// When the tab closes, MulImportAutoDeleteFile.closedCallBack receives action
		// "closeMulImportTab" and may delete the uploaded file.
		formShowParameter.setCloseCallBack(new CloseCallBack(MulImportAutoDeleteFile.class.getName(), "closeMulImportTab"));
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		Map<String, Object> params = new HashMap<>();
		// A null id means a new scheme: no id or number is passed, only the newScheme flag and a
		// caption.
		if (null != id) {
			params.put("id", id);
			// The scheme's number picks its extension plug-in for the import; a copy imports as a new scheme.
			if (type != SchemeOpenTypeEnum.COPY.getType()) {
				Object number = BusinessDataServiceHelper.loadSingleFromCache(id, "bos_multi_import_scheme").getString("number");
				formShowParameter.setCustomParam("schemeNumber", number);
			}
		} else {
			params.put("newScheme", "1");
			formShowParameter.setCaption(ResManager.loadKDString("自定义导入方案_新增", "MulImportSchemePlugin_1", BOS_IMPORT, new Object[] {}));
		}
		formShowParameter.setCustomParam("schemeParam", params);
		// The opened form reads the open type from "schemeOpenType" and the id or newScheme flag
		// from the "schemeParam" map.
		formShowParameter.setCustomParam("schemeOpenType", type);
		return formShowParameter;
	}
}
