// Stand-in for the host platform's class kd.bos.list.BillList.
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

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
	 * The rows the list shows: read by the data provider a CreateListDataProviderListener hands
	 * in (else a plain one) over the list's entity and query filter, on each call.
	 */
	public DynamicObjectCollection getData() {
		BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
		for (CreateListDataProviderListener listener : new ArrayList<>(createListDataProviderListeners)) {
			listener.createListDataProvider(args);
		}
		ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
		provider.setEntityType(getEntityType());
		List<QFilter> filters = new ArrayList<>();
		if (queryFilterParameter != null) {
			filters.add(queryFilterParameter.getFilter());
			filters.addAll(queryFilterParameter.getQFilters());
		}
		provider.setQFilters(filters);
		return provider.getData(0, Integer.MAX_VALUE);
	}

	/**
	 * The rows as the client gets them: each cell (column key -> value) packed for display,
	 * packageData (source the column, value the field's) to the listeners, the list plug-ins
	 * among them.
	 */
	public List<Map<String, Object>> getShownRows() {
		List<Map<String, Object>> shown = new ArrayList<>();
		DynamicObjectCollection rows = getData();
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			Map<String, Object> cells = new LinkedHashMap<>();
			for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
				PackageDataEvent e = new PackageDataEvent(new ColumnDesc(property.getName()), row, i, row.get(property.getName()));
				for (Consumer<PackageDataEvent> listener : new ArrayList<>(packageDataListeners)) {
					listener.accept(e);
				}
				cells.put(property.getName(), e.getFormatValue());
			}
			shown.add(cells);
		}
		return shown;
	}

	/** Selects the shown row of this index (the user ticks it); it becomes the focus row. */
	public void selectRows(int rowIndex, boolean clearOthers) {
		if (clearOthers) {
			selectedRows.clear();
		}
		DynamicObjectCollection rows = getData();
		if (rowIndex >= 0 && rowIndex < rows.size()) {
			Object pk = rows.get(rowIndex).getPkValue();
			selectedRows.removeIf(row -> pk.equals(row.getPrimaryKeyValue()));
			selectedRows.add(new ListSelectedRow(pk));
		}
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

	/** A click by the user on a hyperlink cell of the list: its row is selected, hyperLinkClick to the listeners. */
	public void hyperLinkClick(String fieldName, int rowIndex) {
		// the clicked row becomes the one selected row
		selectRows(rowIndex, true);
		HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex);
		for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
			listener.hyperLinkClick(evt);
		}
	}
}
