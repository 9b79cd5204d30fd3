/*
 * Enumerates the three entry import modes (new, update, and update plus new). Each pairs a stored
 * code with a display name that getName loads in the current language on every call, and
 * getImportTypeEnum turns a code back into a constant.
 */
package kd.bos.form.plugin.importentry.model;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 导入方式
 * 1.新增
 * 2.更新
 * 3.更新&新增
 *
 */
public enum ImportEntryTypeEnum {

    NEW("new", new MultiLangEnumBridge("新增数据", "ImportEntryTypeEnum_0", "bos-import")),
    OVERRIDE("override", new MultiLangEnumBridge("更新数据", "ImportEntryTypeEnum_1", "bos-import")),
    OVERRIDE_AND_NEW("override_and_new", new MultiLangEnumBridge("更新并新增数据", "ImportEntryTypeEnum_2", "bos-import"));

    private String number;

    private MultiLangEnumBridge name;

    ImportEntryTypeEnum(String number, MultiLangEnumBridge value) {
        this.number = number;
        this.name = value;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static ImportEntryTypeEnum getImportTypeEnum(String number) {
        for (ImportEntryTypeEnum typeEnum : ImportEntryTypeEnum.values()) {
            if (StringUtils.equals(number, typeEnum.getNumber())) {
                return typeEnum;
            }
        }
        // A code that matches no constant falls back to NEW rather than null.
        return NEW;
    }

}
