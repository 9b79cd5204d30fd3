/*
 * Resolves an organization cell to an org record using lookup maps prepared in the import context,
 * then stores the record through setBaseDataValue. With basedata permission checking on, the maps
 * are nested first by the main entity's type name and then by this property's name. Each org field
 * therefore has its own set of checked values. Otherwise a single flat map keyed by cell value
 * serves all org fields.
 */
package kd.bos.mulimport.resolve.convert;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.mulimport.resolve.context.MulImportContext;

public class MulImportOrgPropConvert extends MulImportBaseDataPropConvert {

    public MulImportOrgPropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setValue(DynamicObject data, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        OrgProp property = getProperty();
        MulImportContext mulImportContext = getMulImportContext();
        DynamicObject dynamicObject = null;
        if (mulImportContext.isCheckBaseDataPerm()) {
            Map<String, Map<String, DynamicObject>> orgDataCache =
                mulImportContext.getCheckedOrgDynMap().get(getMainEntityData(data).getDynamicObjectType().getName());
            Map<String, DynamicObject> curOrgDataCache = orgDataCache.get(property.getName());
            dynamicObject = curOrgDataCache.get(value);
        } else {
            dynamicObject = mulImportContext.getOrgDynMapNoCtrl().get(value);
        }
        // An unmatched value records a no-match error naming the column, the value and
        // field.matchField, showing an id match field under a localized label; the field stays
        // unset.
        if (dynamicObject == null) {
            BasedataEntityType complexType = (BasedataEntityType)property.getComplexType();
            IDataEntityProperty matchProp = complexType.findProperty(getPropColMapping().getMatchProp());
            String displayName =
                (null == matchProp.getDisplayName() ? matchProp.getName() : matchProp.getDisplayName().toString());
            if (StringUtils.equals("id", matchProp.getName())) {
                displayName = ResManager.loadKDString("内码", "MulImportStepThreePlugin_0", "bos-import");
            }
            addErrorInfo(String.format(
                ResManager.loadKDString("“%1$s”值为“%2$s”，根据映射字段“%3$s”无法找到匹配值。",
                    "MulImportBaseDataPropConvert_0", "bos-import"),
                getPropColMapping().getColName(), value, property.getDisplayName().getLocaleValue() + "." + displayName));
            return;
        }
        setBaseDataValue(data, dynamicObject);
    }

    @Override
    public OrgProp getProperty() {
        return (OrgProp)super.getProperty();
    }

}
