/*
 * Handles a save dialog for an import scheme. beforeClick checks the name, and a blank name
 * cancels the OK click and shows a tip. click then returns the name, the description and the
 * executeImport flag passed in by the opener to the parent form, and closes the dialog. When the
 * form is created, afterCreateNewData fills the number field from the "number" custom parameter.
 */
package kd.bos.mulimport.schemeplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MulImportSchemeSavePlugin extends AbstractFormPlugin {
	private static final String BOS_IMPORT = "bos-import";
	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		String key = ((Button) evt.getSource()).getKey();
		if (StringUtils.equals(key, "btnok")) {
			Object name = this.getModel().getValue("name");
			// Whitespace-only names count as blank too, since isBlank is used.
			if (StringUtils.isBlank(name)) {
				evt.setCancel(true);
				getView().showTipNotification(
						ResManager.loadKDString("“名称”不能为空。", "MulImportSchemePlugin_7", BOS_IMPORT, new Object[] {}));
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Button) evt.getSource()).getKey();
		if (StringUtils.equals(key, "btnok")) {
			Map<String, Object> params = new HashMap<>();
			params.put("name", this.getModel().getValue("name"));
			params.put("describe", this.getModel().getValue("describe"));
			FormShowParameter currShowParameter = getView().getFormShowParameter();
			// executeImport is passed back unchanged, so the parent decides what to do after the
			// save.
			params.put("executeImport", currShowParameter.getCustomParam("executeImport"));

			getView().returnDataToParent(params);
			// Data is returned before closing so that the parent's close callback receives it.
			this.getView().close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter currShowParameter = getView().getFormShowParameter();
		String number = (String) currShowParameter.getCustomParam("number");
		this.getModel().setValue("number", number);
	}
}
