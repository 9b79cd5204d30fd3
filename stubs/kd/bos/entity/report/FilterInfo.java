// Stand-in for the host platform's class kd.bos.entity.report.FilterInfo.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter of a report query: items of field name, value and compare type.
 */
public class FilterInfo {

	private final List<Object[]> filterItems = new ArrayList<>();

	public void addFilterItem(String propName, Object value) {
		filterItems.add(new Object[] { propName, value, null });
	}

	public void addFilterItem(String propName, Object value, String compareType) {
		filterItems.add(new Object[] { propName, value, compareType });
	}
}
