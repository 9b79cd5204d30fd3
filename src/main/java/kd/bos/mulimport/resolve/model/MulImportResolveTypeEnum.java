/*
 * Levels at which a rule's entity can sit (head, entry or sub-entry), coded 2, 3 and 4.
 */
package kd.bos.mulimport.resolve.model;

/**
 * 单据体存储的级别
 */
public enum MulImportResolveTypeEnum {

    HEAD(2),
    ENTRY(3),
    SUB_ENTRY(4);

    private int type;

    MulImportResolveTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
