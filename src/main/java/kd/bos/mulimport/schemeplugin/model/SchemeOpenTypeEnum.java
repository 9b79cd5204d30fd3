/*
 * Ways a multi-entity import scheme page is opened, each with a fixed integer code from 1 to 6,
 * returned by getType.
 */
package kd.bos.mulimport.schemeplugin.model;

/**
 * 多实体导入方案的打开方式
 */
public enum SchemeOpenTypeEnum {

	/**
	 * 新增方案
	 */
	NEW(1),
	/**
	 * 复制方案
	 */
	COPY(2),
	/**
	 * 引入方案
	 */
	IMPORT(3),
	/**
	 * 打开已有方案
	 */
	OPEN(4),
	/**
	 * 导入时选择了方案
	 */
	CHOOSE(5),
	/**
	 * 导入时未选择方案
	 */
	NOT_CHOOSE(6);

	private final int type;

	SchemeOpenTypeEnum(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
