package kd.bos.form.operate.imptapi;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.utils.ConvertResult;
import kd.bos.utils.ImportConvertUtils;

/**
 * Converter of a primary key named id, of the bill or of an entry. The value is converted to the
 * key type before it is set; a blank value never clears the key.
 */
class ApiPkPropConverter extends ApiPropConverter {

	private static final String BOS_IMPORT = "bos-import";

	@Override
	public void setValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
		// A row without an id keeps the key it has or gets a new one.
		if (StringUtils.isBlank(value)) {
			return;
		}
		super.setValue(rowMapper, activeRow, value);
	}

	@Override
	protected void execSetValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
		Object pkId = convertPkId(value);
		if (pkId == null) {
			// The id as sent is kept under _source_id_ when it was already converted once.
			Object sourceId = rowMapper.getSourceObj().containsKey("_source_id_") ? rowMapper.getSourceObj().get("_source_id_") : value;
			getContext().addErrorInfo(rowMapper.getExcelRowIndex(), String.format(ResManager.loadKDString("内码：“%s”格式不符合规范，必须为10-19位数字。",
					"ApiPkPropConverter_1", BOS_IMPORT), sourceId));
			return;
		}
		// A loaded or matched row already has this key.
		if (Objects.equals(pkId, activeRow.getPkValue())) {
			return;
		}
		// The converted key is set rather than the value as sent, so it always has the key type.
		super.execSetValue(rowMapper, activeRow, pkId);
	}

	/**
	 * Null when the value does not fit the key type; a numeric key of 0 is no usable key either.
	 */
	private Object convertPkId(Object value) {
		// A conversion error and a key of 0 both give null and the same 10-19 digit message.
		ConvertResult convertResult = ImportConvertUtils.convertId(value, getProp().getPropertyType(), getProp().getName());
		if (StringUtils.isNotBlank(convertResult.getErrMsg())) {
			return null;
		}
		Object pkId = convertResult.getIds().get(0);
		// A key of 0, e.g. "0", is rejected like a malformed one.
		if (pkId instanceof Number && ((Number) pkId).longValue() == 0L) {
			return null;
		}
		return pkId;
	}
}
