/*
 * Resolves each piece of a multi-select basedata cell to a record id through the import context's
 * lookup maps. It collects the ids that resolved and the pieces that did not. Only when every
 * piece resolved does it load the records and append them as rows of the field's collection.
 * Permission checking in the context chooses between an org-aware lookup key and an unchecked one.
 */
package kd.bos.mulimport.resolve.convert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mulimport.resolve.context.MulImportContext;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Multi-select basedata: one cell holds comma- or semicolon-separated values such as "A01,A02",
 * each resolved on its own.
 */
public class MulImportMulBaseDataPropConvert extends MulImportBaseDataPropConvert {

	public MulImportMulBaseDataPropConvert(IDataEntityProperty property) {
		super(property);
	}

	@Override
	public void setValue(DynamicObject data,String value) {
		if(StringUtils.isBlank(value)){
			return;
		}
		MulBasedataProp property = getProperty();
		DynamicObjectCollection collection = data.getDynamicObjectCollection(property);
		BasedataEntityType complexType = (BasedataEntityType)property.getComplexType();
		MulImportContext mulImportContext = getMulImportContext();
		Long useOrgId = getUseOrgId(data);

		// Split as the collect service splits: commas first, semicolons only if the comma split
		// yields a single part. Pieces are not trimmed, so "A01, A02" looks up " A02"; trailing
		// empty pieces are dropped by split.
		String[] splitValue = value.split(",");
		// The semicolon split runs only when the comma split gives one part, so "A01,A02;A03"
		// yields two pieces and "A02;A03" is looked up as one value.
		if (splitValue.length == 1) {
			splitValue = value.split(";");
		}
		List<Object> existIds = new ArrayList<>();
		List<String> notExistValue = new ArrayList<>();
		for (String baseDateValue : splitValue) {

			BasedataItem basedataItem = null;
			DynamicObject propertyData = null;
			// The checked lookup first uses the row's use org; on a miss the key's org is cleared
			// and the map is read again, so entries stored with a null org can still match.
			if (mulImportContext.isCheckBaseDataPerm()) {
				basedataItem = new BasedataItem(property.getName(), getCurSheetInfo().getMainEntityNumber(),
						complexType, useOrgId, getPropColMapping().getMatchProp(), baseDateValue);
				Map<BasedataItem, DynamicObject> checkedBaseDataDynMap = mulImportContext.getCheckedBaseDataDynMap();
				propertyData = checkedBaseDataDynMap.get(basedataItem);
				if(propertyData == null){
					basedataItem.setOrgId(null);
				}
				propertyData = (DynamicObject) checkedBaseDataDynMap.get(basedataItem);
			}else{
				basedataItem = new BasedataItem(null, complexType.getName(), null, baseDateValue);
				propertyData = (DynamicObject)mulImportContext.getBaseDataDynMapNoCtrl().get(basedataItem);
			}
			if(propertyData == null){
				notExistValue.add(baseDateValue);
			}else{
				existIds.add(propertyData.getPkValue());
			}
		}
		// Any unresolved piece aborts the whole cell, so nothing is added. The message lists every
		// missing piece: "A01,X9,X8" with X9 and X8 unknown reports "X9,X8".
		if(CollectionUtils.isNotEmpty(notExistValue)){
			IDataEntityProperty matchProp = complexType.findProperty(getPropColMapping().getMatchProp());
			String displayName = null == matchProp.getDisplayName() ? matchProp.getName() : matchProp.getDisplayName().toString();
			if(StringUtils.equals("id",matchProp.getName())){
				displayName = ResManager.loadKDString("内码","MulImportStepThreePlugin_0","bos-import");
			}
			addErrorInfo(String.format(ResManager.loadKDString("“%1$s”值为“%2$s”，根据映射字段“%3$s”无法找到匹配值。", "MulImportBaseDataPropConvert_0", "bos-import"),
					getPropColMapping().getColName(), StringUtils.join(notExistValue.toArray(),","),property.getDisplayName().getLocaleValue() + "." +displayName));
			return;
		}
		if(CollectionUtils.isNotEmpty(existIds)){
			// Records are loaded by pk using the referenced basedata type. The result is a map, so
			// a pk repeated in the cell, as in "A01,A01", yields one row.
			Map<Object, DynamicObject> newData = BusinessDataReader.loadFromCache(existIds.toArray(),
					(DynamicObjectType)property.getRefBaseProp().getComplexType());
			for (Map.Entry<Object,DynamicObject> entry : newData.entrySet()) {
				Object pk = entry.getKey();
				DynamicObject baseDataId = entry.getValue();
				// Each new row carries both the loaded record and its pk. Rows are appended after
				// any already in the collection, in the returned map's iteration order.
				DynamicObject dynamicObject = new DynamicObject(collection.getDynamicObjectType());
				dynamicObject.set("fbasedataid",baseDataId);
				dynamicObject.set("fbasedataid_id",pk);
				collection.add(dynamicObject);
			}
		}
	}

	@Override
	public MulBasedataProp getProperty() {
		return (MulBasedataProp) super.getProperty();
	}

}
