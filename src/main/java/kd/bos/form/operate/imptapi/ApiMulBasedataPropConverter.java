package kd.bos.form.operate.imptapi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.utils.ConvertResult;
import kd.bos.utils.ImportConvertUtils;

/**
 * Converter of a multi-select base data field. The value is a list of base data values (maps with
 * id, number, name or importprop, also under "fbasedataid"), or one such map whose value lists
 * several, separated by commas, e.g. {"number":"A01,A02"}. Each is looked up like single base
 * data; the field is set only when all are found, and then holds exactly these records.
 */
class ApiMulBasedataPropConverter extends ApiBasedataPropConverter {

	private static final String FBASEDATAID = "fbasedataid";
	private static final String IMPORTPROP = "importprop";

	private MulBasedataProp getMulBasedataProp() {
		return (MulBasedataProp) getProp();
	}

	@Override
	public BasedataEntityType getRefBDType(RowMapper row) {
		return (BasedataEntityType) getMulBasedataProp().getComplexType();
	}

	@Override
	protected BasedataEntityType getEntityType() {
		return (BasedataEntityType) getMulBasedataProp().getComplexType();
	}

	@Override
	protected Object getPKid(BasedataEntityType refBDType, Object id) {
		ConvertResult convertResult = ImportConvertUtils.convertId(id, refBDType.getPrimaryKey().getPropertyType(), refBDType.getName());
		// When conversion fails the id is passed on as sent.
		return StringUtils.isBlank(convertResult.getErrMsg()) ? convertResult.getIds().get(0) : id;
	}

	@Override
	public void beginParseValue(RowMapper rowMapper, Object value) {
		this.rowMapper = rowMapper;
		// Each split item is registered for lookup on its own, so {"number":"A01,A02"} searches
		// two records.
		for (Object item : splitValue(value)) {
			addSearchItem(rowMapper, item);
		}
	}

	@Override
	protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object srcVal) {
		// Records by key, so a value given twice is added once.
		Map<Object, DynamicObject> baseObjs = new LinkedHashMap<>();
		boolean hasError = false;
		for (Object item : splitValue(srcVal)) {
			// The loop goes on after a bad item, so each bad item gets its own error.
			if (!(item instanceof Map)) {
				String errMsg = ResManager.loadKDString("“%s”未传入合法值，请传入id、number或name", "ApiBasedataPropConverter_1", BOS_IMPORT);
				getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(errMsg, getProp().getDisplayName().toString()));
				hasError = true;
				continue;
			}
			try {
				Object targetVal = convertWebApiValue(rowMapper, item);
				if (targetVal instanceof DynamicObject) {
					baseObjs.put(((DynamicObject) targetVal).getPkValue(), (DynamicObject) targetVal);
				} else if (targetVal != null) {
					// An id that does not exist; its error is recorded.
					hasError = true;
				}
			} catch (KDBizException bizException) {
				hasError = true;
				// NOT_FOUND_VALUE means the error is already recorded.
				if (bizException.getErrorCode() == null || !StringUtils.equals("NOT_FOUND_VALUE", bizException.getErrorCode().getCode())) {
					getContext().addErrorInfo(rowMapper.getExcelRowIndex(), bizException.getMessage());
				}
			}
		}
		// Any error leaves the field unchanged; a partly valid list is never set.
		if (hasError) {
			return;
		}
		DynamicObjectCollection collection = activeRow.getDynamicObjectCollection(getProp().getName());
		// Cleared first, so the field holds exactly the given records and none from before.
		collection.clear();
		for (Map.Entry<Object, DynamicObject> entry : baseObjs.entrySet()) {
			DynamicObject row = new DynamicObject(collection.getDynamicObjectType());
			row.set(FBASEDATAID, entry.getValue());
			row.set(FBASEDATAID + "_id", entry.getKey());
			collection.add(row);
		}
	}

	/**
	 * One base data value per selected record; blank parts of a comma-separated value are dropped.
	 */
	private List<Object> splitValue(Object value) {
		List<Object> items = new ArrayList<>();
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				// An item shaped like {"fbasedataid": {...}} is unwrapped to its inner map.
				if (item instanceof Map && ((Map<?, ?>) item).get(FBASEDATAID) instanceof Map) {
					item = ((Map<?, ?>) item).get(FBASEDATAID);
				}
				if (item instanceof Map) {
					items.addAll(splitMap((Map<?, ?>) item));
				} else if (item != null) {
					items.add(item);
				}
			}
		} else if (value instanceof Map) {
			items.addAll(splitMap((Map<?, ?>) value));
		} else if (value != null) {
			items.add(value);
		}
		return items;
	}

	private List<Map<String, Object>> splitMap(Map<?, ?> value) {
		String valueKey;
		// id wins over importprop, which wins over number, then name; e.g. {"id":1,"number":"A"}
		// is looked up by id.
		if (value.containsKey("id")) {
			valueKey = "id";
		} else if (value.get(IMPORTPROP) != null) {
			valueKey = value.get(IMPORTPROP).toString();
		} else {
			valueKey = value.containsKey(NUMBER) ? NUMBER : "name";
		}
		Object valueObj = value.get(valueKey);
		List<Map<String, Object>> maps = new ArrayList<>();
		// Only a string with a comma is split; numbers and single values keep the whole map.
		if (!(valueObj instanceof String) || !((String) valueObj).contains(",")) {
			maps.add(copy(value));
			return maps;
		}
		// "A01, ,A02" gives two maps, A01 and A02: blank parts are dropped and the rest trimmed.
		for (String part : ((String) valueObj).split(",")) {
			if (StringUtils.isBlank(part)) {
				continue;
			}
			Map<String, Object> map = copy(value);
			map.put(valueKey, part.trim());
			maps.add(map);
		}
		return maps;
	}

	private Map<String, Object> copy(Map<?, ?> value) {
		// A copy with string keys, so changing one split map never changes the map sent in.
		Map<String, Object> map = new HashMap<>(value.size());
		for (Map.Entry<?, ?> entry : value.entrySet()) {
			map.put(String.valueOf(entry.getKey()), entry.getValue());
		}
		return map;
	}
}
