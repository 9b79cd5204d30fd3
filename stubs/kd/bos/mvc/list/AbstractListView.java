// Stand-in for the host platform's class kd.bos.mvc.list.AbstractListView.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.mvc.export.ImportDataTask;

/**
 * Base of the list views.
 */
public abstract class AbstractListView implements IListView {

	/**
	 * Imports the uploaded files into the bills of the list: runs the import task with the files,
	 * the import type, the import plug-in classes, the bill form and its extend data.
	 */
	public static void importData(IFormView listView, List<String> urls, String importType, List<String> pluginClasses,
			String billFormId, String extendData) {
		Map<String, Object> params = new HashMap<>();
		params.put("ServiceAppId", listView.getFormShowParameter().getServiceAppId());
		params.put("BillFormId", billFormId);
		params.put("Type", importType);
		params.put("ExtendData", extendData);
		params.put("Urls", new ArrayList<>(urls));
		params.put("Plugins", new ArrayList<>(pluginClasses));
		new ImportDataTask().execute(RequestContext.get(), params);
	}
}
