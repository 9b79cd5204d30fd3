// Stand-in for the host platform's class kd.bos.list.BillList.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.CreateListDataProviderListener;

/**
 * A bill list control: the bills of one entity, its filter, the selected rows and its listeners.
 * The grid of the list is one of its items.
 */
public class BillList extends Container {

	private String entityId;
	private boolean multi = true;
	private FilterParameter queryFilterParameter;
	private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
	private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
	private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public MainEntityType getEntityType() {
		return EntityMetadataCache.getDataEntityType(entityId);
	}

	/**
	 * The key of the grid among the items, or null when the list has none.
	 */
	public String getListGridViewKey() {
		for (Control item : getItems()) {
			if (item instanceof ListGridView) {
				return item.getKey();
			}
		}
		return null;
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	public void setQueryFilterParameter(FilterParameter queryFilterParameter) {
		this.queryFilterParameter = queryFilterParameter;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	/**
	 * The row in focus: the one selected last, or null.
	 */
	public ListSelectedRow getCurrentSelectedRowInfo() {
		return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
	}

	public Object getFocusRowPkId() {
		ListSelectedRow row = getCurrentSelectedRowInfo();
		return row == null ? null : row.getPrimaryKeyValue();
	}

	/**
	 * Selects a row of the shown page. The stand-in list shows no page of rows, so nothing is
	 * selected.
	 */
	public void selectRows(int rowIndex, boolean clearOthers) {
	}

	public void clearSelection() {
		selectedRows.clear();
	}

	/**
	 * Reloads the shown page. The stand-in list shows no page; its data is read when asked.
	 */
	public void refreshData() {
	}

	public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
		packageDataListeners.add(listener);
	}

	public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
		createListDataProviderListeners.add(listener);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperClickListeners.add(listener);
	}
}
