package kd.bos.form.operate.imptapi;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Converter of a column that is not imported: a name that matches no property, a field not to be
 * updated, or a property no converter handles. Its values are ignored.
 */
class ApiNullPropConverter extends ApiPropConverter {

	@Override
	public void beginParseValue(RowMapper rowMapper, Object value) {
		// Only the row is kept; no search item is added, so an ignored column causes no lookup.
		this.rowMapper = rowMapper;
	}

	@Override
	public void setValue(RowMapper rowMapper, DynamicObject activeRow, Object value) {
		// 不导入的列，不赋值
	}
}
