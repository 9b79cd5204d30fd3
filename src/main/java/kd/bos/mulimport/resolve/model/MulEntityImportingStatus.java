/*
 * Import stage of one organization's valid rows, with codes 1, 2 and 3 from getType; no lookup
 * from a code back to a constant exists here.
 */
package kd.bos.mulimport.resolve.model;

/**
 * 实体（基础资料）单个组织的有效行数据的导入状态
 *
 */
public enum MulEntityImportingStatus {

    /**
     * 准备就绪
     */
    Ready(1),

    /**
     * 正导入中
     */
    Importing(2),
    /**
     * 导入完毕
     */
    Finish(3);

    private final int type;

    MulEntityImportingStatus(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
