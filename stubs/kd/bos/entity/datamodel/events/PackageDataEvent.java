// Stand-in for the host platform's class kd.bos.entity.datamodel.events.PackageDataEvent.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Sent when a cell is packed for display. The source is the column or field editor of the cell;
 * a listener may replace the shown value or the combo items.
 */
public class PackageDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final DynamicObject rowData;
	private final int rowIndex;
	private Object formatValue;
	private List<Object> comboList;

	public PackageDataEvent(Object source, DynamicObject rowData, int rowIndex, Object formatValue) {
		super(source);
		this.rowData = rowData;
		this.rowIndex = rowIndex;
		this.formatValue = formatValue;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getFormatValue() {
		return formatValue;
	}

	public void setFormatValue(Object formatValue) {
		this.formatValue = formatValue;
	}

	public List<Object> getComboList() {
		return comboList;
	}

	public void setComboList(List<Object> comboList) {
		this.comboList = comboList;
	}
}
