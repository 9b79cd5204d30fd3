/*
 * Builds lookup descriptors (BasedataItem) for base data values found in import source rows, and
 * reads related values from those rows. buildBasedataItem works out the referenced entity type,
 * the property to search by and its value, the using organization and a version-control value. It
 * returns null whenever no lookup is needed. The organization comes either from the context's main
 * organization or from a field read by walking the nested source objects up through their parents.
 * The copy helpers clone an item, optionally with a new search value.
 */
package kd.bos.form.impt.basecache;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.utils.ImportNameVersionHandler;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 基础资料相关类型、属性工具类
 *
 */
public class BasedataItemUtil {
	private static final Log log = LogFactory.getLog(BasedataItemUtil.class);

	public static BasedataItem createInstanceWithCopy(BasedataItem basedataItem) {
		// Copies every field into a new item; the second overload differs only in replacing the
		// search value.
		return new BasedataItem(basedataItem.getFieldKey(), basedataItem.getEntityNumber(), basedataItem.getRefBDType(), basedataItem.getOrgId(), basedataItem.getSearchKey(), basedataItem.getSearchValue(), basedataItem.getBizTag(), basedataItem.getVersionControl());
	}

	public static BasedataItem createInstanceWithCopy(BasedataItem basedataItem, String searchValue) {
		return new BasedataItem(basedataItem.getFieldKey(), basedataItem.getEntityNumber(), basedataItem.getRefBDType(), basedataItem.getOrgId(), basedataItem.getSearchKey(), searchValue, basedataItem.getBizTag(), basedataItem.getVersionControl());
	}

	public static BasedataItem buildBasedataItem(ApiPropConverterContextPlus apiPropConverterContext, ImportCacheBasedata importBasedata) {
		Object val = importBasedata.getBasedataObj();
		// With no value there is nothing to look up.
		if (val == null) {
			return null;
		}
		IDataEntityProperty prop = importBasedata.getProp();
		BasedataEntityType refType = null;
		if (prop instanceof BasedataProp) {
			refType = (BasedataEntityType) ((BasedataProp) prop).getComplexType();
		} else if (prop instanceof RefBillProp) {
			refType = (BasedataEntityType) ((RefBillProp) prop).getComplexType();
		}
		// Only BasedataProp and RefBillProp fields are handled; any other property type gives
		// null.
		if (refType == null) {
			return null;
		}
		String searchKey = null;
		String searchValue = null;
		String dataType = "number";
		// Only Map values set a search value; any other value leaves it null and searches by
		// "number".
		if (val instanceof Map) {
			Map<String, String> map = ((Map<String, String>) val);
			if (map.containsKey("id")) {
				// 已是基础资料
				return null;
			}
			String importprop = map.get("importprop");
			// An explicit importprop is used exactly as given. Otherwise "number" is chosen if
			// present, else "name", and then mapped to the entity's own number or name property;
			// for example, {"name":"X"} searches the entity's name property for "X".
			if (StringUtils.isBlank(importprop)) {
				importprop = map.containsKey("number")?"number":"name";
				dataType = convertDefaultImportProp(refType, importprop);
			} else {
				dataType = importprop;
			}
			searchValue = map.get(importprop);
		}
		MasterBasedataProp masterIdProp = null;
		BasedataEntityType refMasterType = null;
		// When getMasteridType() is 2 and the master property exists, the search goes through it;
		// for example, a master property named m with data type number gives the key "m.number".
		if (refType.getMasteridType() == 2) {
			masterIdProp = (MasterBasedataProp) refType.findProperty(refType.getMasteridPropName());
			if (masterIdProp != null) {
				refMasterType = (BasedataEntityType) masterIdProp.getComplexType();
			}
		}

		if (refMasterType == null) {
			searchKey = dataType;
		} else {
			searchKey = masterIdProp.getName() + "." + dataType;
		}
		// The key can still be blank here when the entity reports a blank number or name property.
		if (StringUtils.isBlank(searchKey)) {
			return null;
		}
		Long useOrgId = getUseOrgId(apiPropConverterContext, importBasedata);
		String controlVersionDate = ImportNameVersionHandler.getVersionControl(getDataEntityType(importBasedata), getImportSourceObject(importBasedata));
		// The item is keyed by the field name and the referenced type's name, and the biz tag is
		// left null.
		return new kd.bos.entity.datamodel.BasedataItem(importBasedata.getProp().getName(), refType.getName(), refType, useOrgId, searchKey, searchValue, null, controlVersionDate);
	}

	public static IDataEntityType getDataEntityType(ImportCacheBasedata importCacheBasedata) {
		return importCacheBasedata.getDataEntity().getDataEntityType();
	}

	public static ImportSourceObject getImportSourceObject(ImportCacheBasedata importCacheBasedata){
		return importCacheBasedata.getImportSourceObject();
	}

	private static String convertDefaultImportProp(BasedataEntityType refPropType, String importprop) {
		// Any value other than "name" maps to the number property.
		if("name".equals(importprop)) {
			// 使用默认名称查询则使用BIZ对象使用的name
			importprop = refPropType.getNameProperty();
		}else {
			// 使用默认编码查询则使用BIZ对象使用的number
			importprop = refPropType.getNumberProperty();
		}
		return importprop;
	}

	private static Long getUseOrgId(ApiPropConverterContextPlus context, ImportCacheBasedata importBasedata) {
		// The field's own organization property comes first, then the model's main organization
		// property; when neither is set, 0 is returned.
		String useOrgPropKey = getUserOrgPropName(importBasedata.getProp());
		if (StringUtils.isBlank(useOrgPropKey)) {
			useOrgPropKey = context.getModel().getDataEntityType().getMainOrg();
		}

		if (StringUtils.isBlank(useOrgPropKey)) {
			return 0L;
		}

		if (StringUtils.equals(useOrgPropKey, context.getModel().getDataEntityType().getMainOrg())) {
			// 默认主组织，直接使用已得到的主组织id
			return context.getMainOrgId();
		}

		// Otherwise the value is read from the source rows, including parent rows. A DynamicObject
		// gives its primary key, a map gives its "id" entry as a Long, and anything else gives 0;
		// for example, {"id":"42"} gives 42, while a non-numeric id string makes Long.valueOf
		// throw.
		Object orgVal = getValueFromSourceObj(importBasedata.getImportSourceObject(), useOrgPropKey, true);
		if (orgVal == null) {
			return 0L;
		}

		if (orgVal instanceof DynamicObject) {
			return (Long) ((DynamicObject) orgVal).getPkValue();
		}

		if (orgVal instanceof Map) {
			Map<String, Object> mapVal = (Map<String, Object>) orgVal;
			if (mapVal.containsKey("id")) {
				Object id = mapVal.get("id");
				if (id instanceof Long) {
					return (Long) id;
				} else if (id != null) {
					return Long.valueOf(id.toString());
				}
			}
		}

		return 0L;
	}

	/**
	 * 得到使用组织prop
	 */
	private static String getUserOrgPropName(IDataEntityProperty property) {
		if (property instanceof IBasedataField) {
			return ((IBasedataField) property).getOrgProp();
		}
		return null;
	}

	/**
	 * 获取导入数据中的指定key的数据，会层层递归查找上级数据
	 */
	public static Object getValueFromSourceObj(ImportSourceObject importSourceObject, String propName, boolean searchTargetObj) {
		Map<String, Object> sourceObj = importSourceObject.getSourceObj();
		// An exact key match wins, even when its value is null; in that case the parents are not
		// searched.
		boolean exist = sourceObj.containsKey(propName);
		if (exist) {
			return sourceObj.get(propName);
		}
		// Maps each key, ignoring case, to its real spelling so the value can be fetched under the
		// original key; for example, "Org" finds a key stored as "org". If two keys differ only in
		// case, the later one in iteration order wins.
		Map<String, String> sourceKeys = new CaseInsensitiveMap(sourceObj.size());
		for (String key : sourceObj.keySet()) {
			sourceKeys.put(key, key);
		}
		exist = sourceKeys.containsKey(propName);
		if (exist) {
			String sourceKey = sourceKeys.get(propName);
			return sourceObj.get(sourceKey);
		}
		// Only after both matches fail is the parent row searched, recursively up to the root.
		if (importSourceObject.getParent() != null) {
			return getValueFromSourceObj(importSourceObject.getParent(), propName, searchTargetObj);
		}
		return null;
	}
}
