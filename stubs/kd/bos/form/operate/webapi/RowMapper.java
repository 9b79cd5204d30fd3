// Stand-in for the host platform's class kd.bos.form.operate.webapi.RowMapper.
package kd.bos.form.operate.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Maps one row of the request data onto the data object it fills.
 */
public class RowMapper {

	private final Map<String, Object> sourceObj;
	private final DynamicObject targetObj;
	private final RowMapper parent;
	private final int rowIndex;

	public RowMapper(Map<String, Object> sourceObj, DynamicObject targetObj, RowMapper parent, int rowIndex) {
		this.sourceObj = sourceObj;
		this.targetObj = targetObj;
		this.parent = parent;
		this.rowIndex = rowIndex;
	}

	public RowMapper getParent() {
		return this.parent;
	}
}
