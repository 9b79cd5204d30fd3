// Stand-in for the host platform's class kd.bos.mvc.list.ListView.
package kd.bos.mvc.list;

import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.list.ListShowParameter;

/**
 * The view of a bill list.
 */
public class ListView extends AbstractListView {

	/**
	 * Opens the list of the bills of an entity as a page of its own and returns its view; its
	 * caption is the entity's.
	 */
	public static ListView open(String entityId) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(entityId);
		FormConfig config = FormMetadataCache.getFormConfig(entityId);
		parameter.setCaption(config == null ? null : config.getCaption().toString());
		return (ListView) open(parameter);
	}
}
