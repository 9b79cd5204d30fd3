package kd.bos.form.impt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Helpers for messages about API import rows.
 */
public class ImportDataUtil {

	private static final String KEY_FIELDS = "KeyFields";

	private ImportDataUtil() {
	}

	/**
	 * Describes how a row is matched with existing data: each key field with the row's value, e.g.
	 * "单据编号=BILL001，组织=100". The key fields are the KeyFields option; without it, the main
	 * org, bill number and bill status fields of the entity.
	 *
	 * @param sourceObj the row
	 * @param sourceDatas all rows of the request
	 */
	public static String getFilterDesc(IDataModel model, Map<String, Object> options, Map<String, Object> sourceObj,
			List<Map<String, Object>> sourceDatas) {
		List<String> descs = new ArrayList<>();
		for (String keyField : getKeyFields(model, options)) {
			// A key field missing from the row shows as "=null".
			descs.add(getDisplayName(model, keyField) + "=" + getMatchValue(sourceObj.get(keyField)));
		}
		return String.join("，", descs);
	}

	private static Set<String> getKeyFields(IDataModel model, Map<String, Object> options) {
		Set<String> keyFields = new LinkedHashSet<>();
		Object keyFieldsOption = options == null ? null : options.get(KEY_FIELDS);
		// The option replaces the default fields entirely. Blank entries are dropped and names
		// trimmed, e.g. " org, ,number" gives org and number. The set keeps order and drops
		// duplicates.
		if (StringUtils.isNotBlank(keyFieldsOption)) {
			for (String keyField : keyFieldsOption.toString().split(",")) {
				if (StringUtils.isNotBlank(keyField)) {
					keyFields.add(keyField.trim());
				}
			}
			return keyFields;
		}
		MainEntityType entityType = model.getDataEntityType();
		// A non-bill entity can only contribute its main org, so the set and the description may
		// be empty.
		if (StringUtils.isNotBlank(entityType.getMainOrg())) {
			keyFields.add(entityType.getMainOrg());
		}
		if (entityType instanceof BillEntityType) {
			BillEntityType billEntityType = (BillEntityType) entityType;
			if (StringUtils.isNotBlank(billEntityType.getBillNo())) {
				keyFields.add(billEntityType.getBillNo());
			}
			if (StringUtils.isNotBlank(billEntityType.getBillStatus())) {
				keyFields.add(billEntityType.getBillStatus());
			}
		}
		return keyFields;
	}

	private static String getDisplayName(IDataModel model, String field) {
		IDataEntityProperty property = model.getProperty(field);
		if (property == null) {
			// An unknown field is shown by its name.
			return field;
		}
		LocaleString displayName = property.getDisplayName();
		return displayName == null || StringUtils.isBlank(displayName.toString()) ? field : displayName.toString();
	}

	/**
	 * A base data value is a map; its id, import property, number or name is shown, in that order.
	 */
	private static Object getMatchValue(Object value) {
		if (!(value instanceof Map)) {
			return value;
		}
		Map<?, ?> map = (Map<?, ?>) value;
		// A present id wins even when its value is null.
		if (map.containsKey("id")) {
			return map.get("id");
		}
		Object importProp = map.get("importprop");
		if (importProp != null) {
			// importprop names the key holding the value, e.g.
			// {"importprop":"number","number":"M01"} shows M01.
			return map.get(importProp);
		}
		return map.containsKey("number") ? map.get("number") : map.get("name");
	}
}
