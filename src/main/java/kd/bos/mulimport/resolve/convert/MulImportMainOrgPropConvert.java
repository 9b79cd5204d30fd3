/*
 * Resolves a main-organization cell to an org record using lookup maps prepared in the import
 * context, then stores the record through setBaseDataValue. Whether basedata permission checking
 * is on decides which map is read. A value absent from that map records a no-match error, and the
 * field is left unset.
 */
package kd.bos.mulimport.resolve.convert;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.mulimport.resolve.context.MulImportContext;

import org.apache.commons.collections4.MapUtils;

public class MulImportMainOrgPropConvert extends MulImportBaseDataPropConvert {

	public MulImportMainOrgPropConvert(IDataEntityProperty property) {
		super(property);
	}

	@Override
	public void setValue(DynamicObject data,String value) {
		
		if(StringUtils.isBlank(value)){
			return;
		}
		MulImportContext mulImportContext = getMulImportContext();
		DynamicObject dynamicObject = null;
		// With permission checking, candidates are grouped by the type name of the row being
		// filled, so a value matches only if it was checked for that entity type; a missing or
		// empty group leaves dynamicObject null.
		if (mulImportContext.isCheckBaseDataPerm()) {
			Map<String, DynamicObject> mainOrgDynMap = mulImportContext.getCheckedMainOrgMapDynMap()
					.get(data.getDynamicObjectType().getName());
			if (MapUtils.isNotEmpty(mainOrgDynMap)) {
				dynamicObject = mainOrgDynMap.get(value);
			}
		} else {
			dynamicObject = (DynamicObject) mulImportContext.getMainOrgDynMapNoCtrl()
					.get(value);
		}
		if(dynamicObject == null){
			BasedataEntityType complexType = (BasedataEntityType)getProperty().getComplexType();
			IDataEntityProperty matchProp = complexType.findProperty(getPropColMapping().getMatchProp());
			String displayName = null == matchProp.getDisplayName() ? matchProp.getName() : matchProp.getDisplayName().toString();
			// An id match field appears in the message under a localized internal-code label
			// rather than its own name.
			if(StringUtils.equals("id",matchProp.getName())){
				displayName = ResManager.loadKDString("内码","MulImportStepThreePlugin_0","bos-import");
			}
			addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为“%2$s”，根据映射字段“%3$s”无法找到匹配值。", "MulImportBaseDataPropConvert_0", "bos-import"),
					getPropColMapping().getColName(), value,property.getDisplayName().getLocaleValue() + "." +displayName));
			return;
		}
		setBaseDataValue(data, dynamicObject);
	}

	@Override
	public MainOrgProp getProperty() {
		return (MainOrgProp) super.getProperty();
	}

}
