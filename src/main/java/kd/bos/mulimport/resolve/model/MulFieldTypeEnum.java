/*
 * Field kinds that need special parsing, with getType codes 1 to 5 matching the type codes listed
 * on MulFieldInfo.
 */
package kd.bos.mulimport.resolve.model;

/**
 * 字段解析的字段类型
 *
 */
public enum  MulFieldTypeEnum {
    /**
     * 基础资料字段
     */
    BASE_DATA(1),

    /**
     * 单选日期字段
     */
    DATE(2),

    /**
     * 多语言字段
     */
    MUL_LANG_TEXT(3),

    /**
     * 大文本字段
     */
    LARGE_TEXT(4),

    /**
     * 合并双选日期字段
     */
    DATE_RANGE(5);

    private final int type;

    MulFieldTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
