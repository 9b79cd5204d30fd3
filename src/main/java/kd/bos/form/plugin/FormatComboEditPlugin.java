/*
 * Builds a multi-select entry grid from the caller's items parameter and preselects rows whose
 * value is in the values parameter. On OK it returns the selected rows to the parent after count
 * checks. Rows follow the order of items, so row index i stands for item i both here and in the
 * selected indexes that click reads.
 */
package kd.bos.form.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/**
 * 多值下拉框编辑界面
 */
public class FormatComboEditPlugin extends PopComboEditPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter params = this.getView().getFormShowParameter();
		JSONArray items = (JSONArray) params.getCustomParam("items");
		if (items != null && !items.isEmpty()) {
			// One row per item is created before filling, and the loop pairs each row with the
			// item at the same index.
			getModel().batchCreateNewEntryRow("entryentity", items.size());
			DynamicObjectCollection dynColl = this.getModel().getEntryEntity("entryentity");
			int i = 0;
			// The language enum name is the key looked up in a multilingual caption map.
			String lang = RequestContext.get().getLang().name();
			for (DynamicObject dyn : dynColl) {
				JSONObject item = items.getJSONObject(i);
				Object caption = item.get("caption");
				// caption为多语言json对象时，按当前语言取值
				dyn.set("formatname", caption instanceof Map ? ((Map) caption).get(lang) : caption);
				dyn.set("value", item.getString("value"));
				i++;
			}
		}
		
	}

	@Override
	public void afterBindData(EventObject e) {
		// 设置界面选中项
		FormShowParameter params = this.getView().getFormShowParameter();
		JSONArray values = (JSONArray) params.getCustomParam("values");
		DynamicObjectCollection dynColl = getModel().getEntryEntity("entryentity");
		int i = 0;
		List<Integer> selectRowKeys = new ArrayList<Integer>(10);
		for (DynamicObject dyn : dynColl) {
			Object val = dyn.getString("value");
			// contains compares the row's value string against the array elements, so only an
			// equal string element selects the row.
			if (values != null && values.contains(val)) {
				selectRowKeys.add(i);
			}
			i++;
		}

		if (!selectRowKeys.isEmpty()) {
			EntryGrid grid = (EntryGrid) this.getControl("entryentity");
			int[] selRks = new int[selectRowKeys.size()];
			i = 0;
			for (Integer rk : selectRowKeys) {
				selRks[i++] = rk;
			}
			grid.selectRows(selRks, selectRowKeys.get(0));
		}
	}

	@Override
	public void click(EventObject evt) {
		switch (((Control) evt.getSource()).getKey()) {
		case "btnok":
			IFormView view = this.getView();
			FormShowParameter params = view.getFormShowParameter();
			int maxselect = (Integer) params.getCustomParam("maxselect");
			// 获取选中值,list
			List<String> values = new ArrayList<String>(10);
			AbstractGrid grid = (AbstractGrid) this.getControl("entryentity");
			IDataModel model = this.getModel();
			for (int i : grid.getEntryState().getSelectedRows()) {
				String value = (String) model.getValue("value", i);
				String formatname = (String) model.getValue("formatname", i);
				// The choice between the two fields is made per row from the whole model's changed
				// flag. When the dialog's model has any change, edited display names are returned
				// instead of the stored values.
				boolean isChange = view.getModel().getDataChanged();
				if(isChange) {
					values.add(formatname);
				}else {
					values.add(value);
				}
			}
			// Only the EXPT template type requires at least one selection; other types may return
			// an empty list.
			if("EXPT".equals(params.getCustomParam("templatetype")) && values.isEmpty()) {
				view.showErrorNotification(
						ResManager.loadKDString("请至少选择一条数据。", "PopComboEditPlugin_0", "bos-form-business", new Object[0]));
				return;
			}
			// With maxselect 3, choosing 4 rows shows the tip and keeps the dialog open.
			if (values.size() > maxselect) {
				String msgfmt = ResManager.loadKDString("最多支持选择%s条数据。", "PopComboEditPlugin_1", "bos-form-business",
						new Object[0]);
				view.showTipNotification(String.format(msgfmt, maxselect));
				return;
			}
			view.returnDataToParent(values);
			view.close();
		}
	}

}
