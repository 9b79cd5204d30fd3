// Stand-in for the host platform's class kd.bos.form.events.SetFilterEvent.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Sent before a list loads its rows: its filters, and the filters plug-ins add.
 */
public class SetFilterEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<QFilter> qFilters;
	private final List<QFilter> customQFilters = new ArrayList<>();

	public SetFilterEvent(Object source, List<QFilter> qFilters) {
		super(source);
		this.qFilters = qFilters;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public void addCustomQFilter(QFilter filter) {
		customQFilters.add(filter);
	}
}
