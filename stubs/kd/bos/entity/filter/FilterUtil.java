// Stand-in for the host platform's class kd.bos.entity.filter.FilterUtil.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IRefBillField;
import kd.bos.orm.query.QFilter;

/**
 * Builds the filters of reference fields. Fields here carry no fixed filters, and data
 * permission grants everything, so only the caller's own filters remain.
 */
public class FilterUtil {

	private FilterUtil() {
	}

	/** The fixed filters of a base data field: none. */
	public static FilterParameter buildBaseDataPropertyQFiltersWithoutControlOrgFilter(IDataModel model,
			IBasedataField field, String appId, String permissionItem) {
		return new FilterParameter();
	}

	/** The data permission filters of an entity: none, permission grants all. */
	public static List<QFilter> buildDataPermissionFilter(String entityId, boolean showUsed, boolean showApproved) {
		return new ArrayList<>();
	}

	/** The filters of a bill reference field: the given ones. */
	public static List<QFilter> buildRefBillF7QFilters(IRefBillField field, IDataModel model, String appId,
			String entityId, List<QFilter> userFilters, String permissionItem, boolean showApproved) {
		List<QFilter> filters = new ArrayList<>();
		if (userFilters != null) {
			filters.addAll(userFilters);
		}
		return filters;
	}
}
