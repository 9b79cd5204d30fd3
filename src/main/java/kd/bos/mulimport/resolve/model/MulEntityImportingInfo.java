/*
 * Mutable bean holding one entity's conversion count, counts and row position during a
 * multi-entity import. The empty constructor and setters suit the JSON round trip its comment
 * names; the full constructor sets every field at once.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;

/**
 * 单个实体的导入进度与结果信息，按JSON序列化后在页面间传递
 */
public class MulEntityImportingInfo implements Serializable {

	/**
	 * Fixed value so Java serialization of the current field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 已转换的数据条数
	 */
	private int covertDataSize;

	private String entityNumber;

	private String entityName;

	/**
	 * 有效数据条数
	 */
	private int total;

	/**
	 * Number of rows of this entity imported successfully; set as given, with no link to total.
	 */
	private int success;

	/**
	 * Number of rows that failed; success and fail are stored independently of total.
	 */
	private int fail;

	/**
	 * 在进度或结果分录中的行号
	 */
	private int rowIndex;

	public MulEntityImportingInfo() {
	}

	/**
	 * Arguments follow the field order; values are stored as given, with no check between the
	 * counts.
	 */
	public MulEntityImportingInfo(int covertDataSize, String entityNumber, String entityName, int total, int success,
								  int fail, int rowIndex) {
		this.covertDataSize = covertDataSize;
		this.entityNumber = entityNumber;
		this.entityName = entityName;
		this.total = total;
		this.success = success;
		this.fail = fail;
		this.rowIndex = rowIndex;
	}

	public int getCovertDataSize() {
		return covertDataSize;
	}

	public void setCovertDataSize(int covertDataSize) {
		this.covertDataSize = covertDataSize;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public int getFail() {
		return fail;
	}

	public void setFail(int fail) {
		this.fail = fail;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
}
