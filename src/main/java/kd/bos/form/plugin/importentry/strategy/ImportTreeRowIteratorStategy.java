/*
 * Defines how a row-info tree is walked, with a pre-order implementation that passes each node's
 * child list to a callback before descending.
 */
package kd.bos.form.plugin.importentry.strategy;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.plugin.importentry.model.ImportTreeRowInfo.RowInfo;

/**
 * 遍历引入字段树的方式
 */
public interface ImportTreeRowIteratorStategy {

	/**
	 * 对树中每个节点的下级列表执行 function
	 */
	void iterateLevel(RowInfo root, Consumer<List<RowInfo>> function);

	/**
	 * 逐层遍历：先处理一个节点的下级列表（可排序、删除），再进入其中留下的每个下级
	 */
	class CollectStategy implements ImportTreeRowIteratorStategy {

		@Override
		public void iterateLevel(RowInfo root, Consumer<List<RowInfo>> function) {
			if (root == null || root.getChildTreeRows() == null) {
				return;
			}
			List<RowInfo> children = root.getChildTreeRows();
			// The callback runs before the loop, so children it removes are not visited and the
			// order it sorts them into is the visit order.
			function.accept(children);
			for (RowInfo child : children) {
				iterateLevel(child, function);
			}
		}
	}
}
