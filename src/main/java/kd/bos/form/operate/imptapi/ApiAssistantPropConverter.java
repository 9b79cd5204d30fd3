/*
 * Converts assistant-data values for API import by extending the basedata converter. It adds a
 * filter that limits matches to the property's assistant type group and, when the row has a
 * nonzero org, the use-org filter returned by AssistantDataServiceHelper, each with a localized
 * description. It also tags every built item with the type id.
 */
package kd.bos.form.operate.imptapi;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;

/**
 * 辅助资料转换器
 *
 */
class ApiAssistantPropConverter extends ApiBasedataPropConverter {

    @Override
    protected ApiFilter buildBaseDataFilter(BasedataItem baseData, List<String> userList) {
        // Starts from the parent's filter and appends to its filter and description lists.
        ApiFilter apiFilter = super.buildBaseDataFilter(baseData, userList);
        AssistantProp assistantProp = (AssistantProp) getProp();
        // getAsstTypeId must parse as a long, or Long.parseLong throws NumberFormatException.
        apiFilter.getFilters().add(new QFilter("group", "=",
            Long.parseLong(assistantProp.getAsstTypeId())));
        apiFilter.getCommonfilterDesc().add(String.format(ResManager.loadKDString("辅助属性类型=%s",
            "ApiAssistantPropConverter_0", "bos-import", new Object[0]), assistantProp.getAsstTypeId()));

        // With a null or zero org, only the type-group filter applies.
        if(baseData.getOrgId()==null || baseData.getOrgId().longValue()==0){
            return apiFilter;
        }

        QFilter qFilter = AssistantDataServiceHelper.getAssistantDataFilter(Long.parseLong(assistantProp.getAsstTypeId()),baseData.getOrgId());
        // A null result from the helper adds no org restriction and no org description.
        if(qFilter != null) {
            apiFilter.getFilters().add(qFilter);
            apiFilter.getCommonfilterDesc().add(String.format(ResManager.loadKDString("在编码=%s的使用组织中",
                "ApiBasedataPropConverter_6", "bos-import", new Object[0]), getUseOrgNumber(rowMapper)));
        }
        return apiFilter;
    }

    @Override
    protected BasedataItem buildBasedataItem(RowMapper rowMapper, Object val) {
        BasedataItem baseData = super.buildBasedataItem(rowMapper, val);
        if (baseData != null) {
            AssistantProp assistantProp = (AssistantProp) getProp();
            // A null item from the parent is returned untouched; otherwise the type id is stored
            // as its biz tag.
            baseData.setBizTag(assistantProp.getAsstTypeId());
        }
        return baseData;
    }

}
