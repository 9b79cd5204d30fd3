// Stand-in for the host platform's class kd.bos.mvc.list.ListDataProvider.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the rows of a list page: the bills of the list's entity that pass its filters, as rows
 * of the header fields. The rows have a type of their own, so a page may add columns to it.
 */
public class ListDataProvider {

	private MainEntityType entityType;
	private QFilter[] qFilters = new QFilter[0];

	public void setEntityType(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters.toArray(new QFilter[0]);
	}

	/**
	 * The rows from start, at most limit of them; none when the list has no entity yet.
	 */
	public DynamicObjectCollection getData(int start, int limit) {
		if (entityType == null) {
			return new DynamicObjectCollection();
		}
		DynamicObjectType rowType = entityType.getSubEntityType(entityType.getFields().keySet());
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
		DynamicObject[] bills = BusinessDataServiceHelper.load(entityType.getName(), null, qFilters);
		for (int i = Math.max(start, 0); i < bills.length && i - start < limit; i++) {
			DynamicObject row = new DynamicObject(rowType);
			for (IDataEntityProperty property : rowType.getProperties()) {
				row.set(property.getName(), bills[i].get(property.getName()));
			}
			rows.add(row);
		}
		return rows;
	}
}
