/*
 * Lists the ways a multi-item import can lay out bills over sheets, each with an integer type
 * code.
 */
package kd.bos.mulimport.resolve.model;

/**
 * 多数据项sheet组织方式
 */
public enum MulImportDataTypeEnum {

    /** 单据头本sheet一级，单据体sheet可能多级 */
    SINGLE_DYN_SINGLE_SHEET(1),
    /** 单据头本sheet一级，单据体sheet可能一级 */
    SINGLE_DYN_MUL_SHEET(2),
    /** 单据头一级/单据体一级，单据头可能多级/单据体可能多级 */
    MUL_DYN_MUL_SHEET(2);

    MulImportDataTypeEnum(int type) {
        this.type = type;
    }

    private int type;

    public int getType() {
        return type;
    }
}
