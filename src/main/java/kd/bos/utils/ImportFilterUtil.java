/*
 * Builds the query filters applied to a base-data field during import, in a fixed order: the
 * caller's own filters, then the field's fixed property filters built without the control-org
 * filter, then data-permission filters for the base entity type.
 */
package kd.bos.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;

public class ImportFilterUtil {

	/**
	 * 导入文件时构建基础资料字段过滤条件。
	 * 数据权限过滤+fixfilter条件+用户自定义过滤条件
	 * @param basedataField
	 * @param model 表单模型
	 * @param appId
	 * @param baseEntityTypeId
	 * @param userQFilters
	 * @param permissionItem
	 * @param isShowApproved
	 * @return
	 */
    public static List<QFilter> buildBaseDataF7QFilters(IBasedataField basedataField, IDataModel model, String appId, String baseEntityTypeId, List<QFilter> userQFilters, String permissionItem, boolean isShowApproved) {

        // A new list is built, so the caller's userQFilters list is not modified.
        final List<QFilter> filters = new ArrayList<>();

        // A null user filter list is skipped rather than treated as an error.
        if (userQFilters != null) {
            filters.addAll(userQFilters);  //用户自定义过滤条件
        }

        // permissionItem is passed to the property filter builder; control-org filtering is left
        // out here.
        filters.addAll(FilterUtil.buildBaseDataPropertyQFiltersWithoutControlOrgFilter(model, basedataField, appId,permissionItem).getQFilters());  //基础资料fixFilter

        //数据权限过滤
        filters.addAll(FilterUtil.buildDataPermissionFilter(baseEntityTypeId, basedataField.isShowUsed(), isShowApproved));
        return filters;
    }
}
