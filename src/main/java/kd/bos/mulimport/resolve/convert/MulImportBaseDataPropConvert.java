/*
 * Resolves an import cell value to a base-data record and assigns it to the field. When the
 * context asks for permission checks, the lookup key includes the field name, the main entity, the
 * use-org id from getUseOrgId and the match property; otherwise a key of type name and value is
 * used. Both maps come from the shared MulImportContext and are only read here. A value missing
 * from them can still be supplied by the context plugin, and anything left unresolved is reported
 * as an error instead of being written.
 */
package kd.bos.mulimport.resolve.convert;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.IBasedataField;
import kd.bos.mulimport.extplugin.IMulImportPlugin;
import kd.bos.mulimport.resolve.context.MulImportContext;

/**
 * 基础资料属性赋值类
 *
 **/
public class MulImportBaseDataPropConvert extends MulImportPropConvert {

    public MulImportBaseDataPropConvert(IDataEntityProperty property) {
        super(property);
    }

    @Override
    public void setValue(DynamicObject data, String value) {
        if (StringUtils.isBlank(value)) {
            return;
        }
        MulImportContext mulImportContext = getMulImportContext();
        IBasedataField property = (IBasedataField)getProperty();
        BasedataEntityType complexType = (BasedataEntityType)property.getComplexType();
        DynamicObject matchData = null;
        if (mulImportContext.isCheckBaseDataPerm()) {
            // The use-org id is part of the key, so the same value can match different records
            // under different organizations.
            BasedataItem basedataItem = new BasedataItem(property.getName(), getCurSheetInfo().getMainEntityNumber(),
                    complexType, getUseOrgId(data), getPropColMapping().getMatchProp(), value);
            Map<BasedataItem, DynamicObject> checkedBaseDataDynMap = mulImportContext.getCheckedBaseDataDynMap();
            matchData = checkedBaseDataDynMap.get(basedataItem);
            // If the org-specific key misses, the org is cleared so the second get can find an
            // entry stored without an org; when the first get already matched, the unchanged key
            // returns the same record.
            if (matchData == null) {
                basedataItem.setOrgId(null);
            }
            matchData = checkedBaseDataDynMap.get(basedataItem);
        }
        else {
            // Without permission checks, only the base-data type name and the raw value form the
            // key, so the use org plays no part.
            BasedataItem basedataItem = new BasedataItem(null, complexType.getName(),
                    null, value);
            matchData = mulImportContext.getBaseDataDynMapNoCtrl().get(basedataItem);
        }
        if (matchData == null) {
            IMulImportPlugin plugin = mulImportContext.getPlugin();
            if (plugin != null) {
                // The plugin receives the current row and the raw cell value, and gets the last
                // chance to supply a record.
                matchData = plugin.setBaseData(getCurRowData(), value);
            }
        }
        if (matchData == null) {
            // This builds the label of the match field for the message; the "id" field is shown
            // with a localized label rather than its raw name.
            IDataEntityProperty matchProp = complexType.findProperty(getPropColMapping().getMatchProp());
            String displayName = null == matchProp.getDisplayName() ? matchProp.getName()
                    : matchProp.getDisplayName().toString();
            if (StringUtils.equals("id", matchProp.getName())) {
                displayName = ResManager.loadKDString("内码", "MulImportStepThreePlugin_0", "bos-import");
            }
            // The mapped-field part is written as the field display name, a dot and the
            // match-field label, such as "Customer.Number".
            addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为“%2$s”，根据映射字段“%3$s”无法找到匹配值。",
                    "MulImportBaseDataPropConvert_0", "bos-import"), getPropColMapping().getColName(),
                    value, property.getDisplayName().getLocaleValue() + "." + displayName));
            return;
        }
        setBaseDataValue(data, matchData);
    }

    /**
     * Subclasses can override this hook to change how a matched record is stored, without
     * repeating the lookup.
     */
    protected void setBaseDataValue(DynamicObject data, DynamicObject matchData) {
        getProperty().setValueFast(data, matchData);
    }

    /**
     * Entry rows hold no header fields, so for an entry row this uses the root object of the
     * converted data, where the organization is kept.
     */
    protected DynamicObject getMainEntityData(DynamicObject data) {
        DynamicObject mainData = data;
        if (data.getDynamicObjectType() instanceof EntryType) {
            mainData = getConvertedData().getData();
        }
        return mainData;
    }

    /**
     * Returns 0 when no organization can be found: the field has no org property and the main
     * entity has no main org, or the named property is absent. The main entity's type is cast to
     * MainEntityType, so the header data must be of that type.
     */
    protected Long getUseOrgId(DynamicObject data) {
        IBasedataField property = (IBasedataField) getProperty();
        DynamicObject mainData;
        String orgPropNumber = property.getOrgProp();
        DynamicObject mainEntityData = getMainEntityData(data);
        if (StringUtils.isBlank(orgPropNumber)) {
            orgPropNumber = ((MainEntityType) mainEntityData.getDataEntityType()).getMainOrg();
        }
        if (StringUtils.isBlank(orgPropNumber)) {
            return 0L;
        }
        // When the org property is the main org, it is read from the header, whether the row is
        // the header or an entry.
        if (StringUtils.equals(orgPropNumber, ((MainEntityType) mainEntityData.getDataEntityType()).getMainOrg())) {
            mainData = mainEntityData;
            IDataEntityProperty orgProp = (IDataEntityProperty) mainData.getDataEntityType().getProperties()
                    .get(orgPropNumber);
            if (orgProp == null) {
                return 0L;
            }
            DynamicObject mainOrg = mainData.getDynamicObject(orgPropNumber);
            // Returns 0 if the main org property exists but holds no value.
            if (mainOrg == null) {
                return 0L;
            }
            return mainOrg.getLong("id");
        } else {
            IDataEntityProperty dataEntityProperty = (IDataEntityProperty) data.getDynamicObjectType().getProperties()
                    .get(orgPropNumber);
            // Any other org property is looked up on the row's own type first, then on the header;
            // the first type that declares it supplies the org primary key.
            if (dataEntityProperty != null) {
                return (Long) (data.getDynamicObject(dataEntityProperty).getPkValue());
            } else {
                mainData = mainEntityData;
                IDataEntityProperty orgProp = (IDataEntityProperty) mainData.getDynamicObjectType().getProperties()
                        .get(orgPropNumber);
                if (orgProp != null) {
                    return (Long) (mainData.getDynamicObject(orgProp).getPkValue());
                } else {
                    return 0L;
                }
            }
        }
    }

}
