// Stand-in for the host platform's class kd.bos.list.IListView.
package kd.bos.list;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * The view of a bill list.
 */
public interface IListView extends IFormView {

	/**
	 * The form id of the bills the list shows.
	 */
	String getBillFormId();

	/**
	 * The main org ids of the selected rows.
	 */
	List<Long> getSelectedMainOrgIds();

	/**
	 * The tree part, or null for a list without tree.
	 */
	ITreeListView getTreeListView();

	void clearSelection();

	void refresh();
}
