package kd.bos.mulimport.resolve.model;

/**
 * 多实体导入的导入方式，类型值即导入方式下拉项的值
 */
public enum MulImportTypeEnum {

	/**
	 * 添加新的数据
	 */
	NEW_IMPORT(0),
	/**
	 * 更新已有数据
	 */
	UPDATE_IMPORT(1),
	/**
	 * 更新已有数据并添加新的数据
	 */
	NEW_UPDATE_IMPORT(2);

	/**
	 * Values must equal the import type dropdown item values.
	 */
	private final int type;

	MulImportTypeEnum(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns the import type with this value, or null when no type has it (e.g. -1 for an
	 * unchosen type).
	 */
	public static MulImportTypeEnum getValue(int type) {
		// Values are unique, so at most one entry matches.
		for (MulImportTypeEnum importType : values()) {
			if (importType.type == type) {
				return importType;
			}
		}
		return null;
	}
}
