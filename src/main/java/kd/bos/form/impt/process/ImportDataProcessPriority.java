/*
 * Defines the ordered stages of the import data-package pipeline. Each constant carries an integer
 * rank, which the factory sorts by, and a multi-language description that is loaded through its
 * bridge whenever getDesc is called.
 */
package kd.bos.form.impt.process;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 数据包处理过程的优先级定义，处理过程按优先级从小到大排序执行。
 */
public enum ImportDataProcessPriority {
    /**
     * Ranks run 1 to 4 in declaration order. A new stage must pick a rank that places it between
     * its neighbours, because processes are sorted by this value and not by enum ordinal.
     */
    SEARCH_AND_FILL_PKID(1, new MultiLangEnumBridge("检索并填充内码流程", "ImportDataProcessPriority_0", "bos-import")),
    CREATE_DATA_ENTITY(2, new MultiLangEnumBridge("创建数据包", "ImportDataProcessPriority_1", "bos-import")),
    CONVERT_DATA_ENTITY(3, new MultiLangEnumBridge("转换数据包", "ImportDataProcessPriority_2", "bos-import")),
    SAVE_DATA_ENTITY(4, new MultiLangEnumBridge("保存数据包", "ImportDataProcessPriority_3", "bos-import"));

    private final int priority;

    private final MultiLangEnumBridge bridge;

    ImportDataProcessPriority(int priority, MultiLangEnumBridge bridge) {
        this.priority = priority;
        this.bridge = bridge;
    }

    public int getPriority() {
        return priority;
    }

    public String getDesc() {
        return bridge.loadKDString();
    }
}
