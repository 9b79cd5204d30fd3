// Stand-in for the host platform's class kd.bos.mvc.list.ListController.
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.mvc.form.FormController;

/**
 * Handles the requests of one list view.
 */
public class ListController extends FormController {

	public ListController(IListView view) {
		super(view);
	}
}
