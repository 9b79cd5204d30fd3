package kd.bos.form.operate.imptapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * Converter of the main organisation. It runs first, and resolves the organisation of each bill
 * already while the bill is parsed, so that the base data fields parsed after it are looked up in
 * that organisation.
 */
class ApiMainOrgPropConverter extends ApiOrgPropConverter {

	@Override
	public int getConvertSeq() {
		return ApiPropConvertSeq.MainOrgProp.getValue();
	}

	@Override
	public void beginParseValue(RowMapper rowMapper, Object value) {
		super.beginParseValue(rowMapper, value);
		resolveMainOrg(rowMapper, value);
	}

	/**
	 * Loads the organisation of the value and sets it as the context's main org. A value that is
	 * not found leaves the main org unchanged; its error is recorded for the row as when it is set.
	 */
	private void resolveMainOrg(RowMapper rowMapper, Object value) {
		// Only a map value is resolved here; any other value skips the early lookup.
		if (!(value instanceof Map)) {
			return;
		}
		endParseValue();
		try {
			Object mainOrg = convertWebApiValue(rowMapper, value);
			if (mainOrg instanceof DynamicObject) {
				// The key is cast to Long, so the organisation's primary key must be a Long.
				getContext().setMainOrgId((Long) ((DynamicObject) mainOrg).getPkValue());
			}
		} catch (KDBizException bizException) {
			// NOT_FOUND_VALUE means the error is already recorded.
			if (bizException.getErrorCode() == null || !StringUtils.equals("NOT_FOUND_VALUE", bizException.getErrorCode().getCode())) {
				getContext().addErrorInfo(rowMapper.getExcelRowIndex(), bizException.getMessage());
			}
		}
	}
}
