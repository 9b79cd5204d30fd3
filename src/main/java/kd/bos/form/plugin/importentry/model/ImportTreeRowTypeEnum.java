/*
 * Lists the seven kinds of import tree rows, each with a numeric code, a localized description and
 * its depth in the tree. It also maps an entity type to the kind used for its own node or for its
 * field rows.
 */
package kd.bos.form.plugin.importentry.model;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;

/**
 * 导入树中行的类型
 */
public enum ImportTreeRowTypeEnum {

    /**
     * Level is the tree depth: the main entity is 0, head and entry are 1, sub-entry and head or
     * entry fields are 2, and sub-entry fields are 3.
     */
    MAINENTITY(1, new MultiLangEnumBridge("主实体", "ImportTreeRowTypeEnum_0", "bos-import"), 0),
    HEAD(2, new MultiLangEnumBridge("单头", "ImportTreeRowTypeEnum_1", "bos-import"), 1),
    ENTITY(3, new MultiLangEnumBridge("单体", "ImportTreeRowTypeEnum_2", "bos-import"), 1),
    SUBENTITY(4, new MultiLangEnumBridge("子单体", "ImportTreeRowTypeEnum_3", "bos-import"), 2),
    HEAD_PROPERTY(5, new MultiLangEnumBridge("单头属性", "ImportTreeRowTypeEnum_4", "bos-import"), 2),
    ENTITY_PROPERTY(6, new MultiLangEnumBridge("单体属性", "ImportTreeRowTypeEnum_5", "bos-import"), 2),
    SUBENTITY_PROPERTY(7, new MultiLangEnumBridge("子单体属性", "ImportTreeRowTypeEnum_6", "bos-import"), 3);

    private final int type;
    private final MultiLangEnumBridge bridge;

    private final int level;

    ImportTreeRowTypeEnum(int type, MultiLangEnumBridge bridge, int level) {
        this.type = type;
        this.bridge = bridge;
        this.level = level;
    }

    /**
     * 获取枚举说明
     */
    public String getDesc() {
        return this.bridge.loadKDString();
    }

    public int getLevel() {
        return level;
    }

    /**
     * SubEntryType is tested first. Any other type that is neither a sub-entry nor a main entity,
     * such as a plain entry, becomes ENTITY.
     */
    public static ImportTreeRowTypeEnum getTreeRowEntityEnum(EntityType entityType) {
        if (entityType instanceof SubEntryType) {
            return SUBENTITY;
        }
        if (entityType instanceof MainEntityType) {
            return HEAD;
        }
        return ENTITY;
    }

    /**
     * Same classification as getTreeRowEntityEnum, giving the kind for field rows.
     */
    public static ImportTreeRowTypeEnum getTreeRowPropertyEnum(EntityType entityType) {
        if (entityType instanceof SubEntryType) {
            return SUBENTITY_PROPERTY;
        }
        if (entityType instanceof MainEntityType) {
            return HEAD_PROPERTY;
        }
        return ENTITY_PROPERTY;
    }

}
