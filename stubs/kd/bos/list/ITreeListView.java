// Stand-in for the host platform's class kd.bos.list.ITreeListView.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

/**
 * The tree part of a tree list.
 */
public interface ITreeListView {

	TreeView getTreeView();

	ITreeModel getTreeModel();

	void refresh();
}
