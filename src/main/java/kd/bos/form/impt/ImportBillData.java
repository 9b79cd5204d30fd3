/*
 * Carries one imported bill's source map and row index, plus the primary key search conditions
 * collected for it and a modify flag set later.
 */
package kd.bos.form.impt;

import java.util.HashMap;
import java.util.Map;

/**
 * 导入单据信息
 *
 */
public class ImportBillData {
	
	/**
	 * 导入数据的行索引
	 */
	private final int rowIndex;
	
	/**
	 * 源数据对象
	 */
	private final Map<String, Object> sourceObj;
	
	/**
	 * 主键搜索条件信息的集合
	 */
	private final Map<String, Object> conditionForSearchPk;
	
	/**
	 * 是否已经被修改标识
	 */
	private boolean modifyTag;
	
	public ImportBillData(int rowIndex, Map<String, Object> sourceObj) {
		this.sourceObj = sourceObj;
		this.rowIndex = rowIndex;
		this.conditionForSearchPk = new HashMap<>();
	}
	
	public Map<String, Object> getSourceObj() {
		return sourceObj;
	}
	
	/**
	 * 记录主键搜索条件，已存在的条件不覆盖
	 * @param paramName 条件名
	 * @param value 条件值
	 */
	public void addConditionForSearchPk(String paramName, Object value) {
		// The first value for a name wins; later calls with the same name are ignored even when
		// the value differs.
		this.conditionForSearchPk.putIfAbsent(paramName, value);
	}
	
	/**
	 * Returns the live map, so changes made by callers affect this object.
	 */
	public Map<String, Object> getConditionForSearchPk(){
		return conditionForSearchPk;
	}

	public int getRowIndex() {
		return rowIndex;
	}
	
	public void setModifyTag(boolean modifyTag) {
		this.modifyTag = modifyTag;
	}

	public boolean isModifyTag() {
		return modifyTag;
	}
}
