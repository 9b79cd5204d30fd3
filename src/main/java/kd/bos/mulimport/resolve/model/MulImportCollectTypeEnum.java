/*
 * Kinds of collected item, main org, common org, controlled base data and common base data, with
 * codes 1 to 4 and a reverse lookup in getValue.
 */
package kd.bos.mulimport.resolve.model;

/**
 * 业务组织的收集实体的类型（主业务组织、普通业务组织、管控基础资料、普通基础资料）
 *
 */
public enum MulImportCollectTypeEnum {

    /**
     * 主业务组织的收集实体
     */
    MAIN_ORG(1),

    /**
     * 普通业务组织的收集实体
     */
    COMMON_ORG(2),

    /**
     * 管控基础资料的收集实体
     */
    CTRL_BASE_DATA(3),

    /**
     * 普通基础资料的收集实体
     */
    COMMON_BASE_DATA(4);

    private int type;

    MulImportCollectTypeEnum(int type) {
        this.type = type;
    }

    /**
     * 0 returns null at once; other codes scan the constants in order. Example: 3 gives
     * CTRL_BASE_DATA and 7 gives null.
     */
    public static MulImportCollectTypeEnum getValue(int type){
        if (type == 0) {
            return null;
        }
        for (MulImportCollectTypeEnum typeEnum : MulImportCollectTypeEnum.values()) {
            if (typeEnum.getType() == type) {
                return typeEnum;
            }
        }
        return null;
    }

    public int getType() {
        return type;
    }
}
