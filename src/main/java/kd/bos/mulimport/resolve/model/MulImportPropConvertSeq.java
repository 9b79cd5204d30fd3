/*
 * Gives each kind of field a conversion sequence number, rising from MAIN_ORG at 10 to FLEX at
 * 130; getEnum maps a number back to its constant.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;

/**
 * @Description 多数据项字段转换序列
 */
public enum MulImportPropConvertSeq implements Serializable {

    // 主业务组织
    MAIN_ORG(10),
    // 单据类型
    BILL_TYPE(15),
    // 普通业务组织
    ORG(20),
    // 基础数据
    BASE_DATA(50),
    REF_BILL_DATA(60),
    // 非基础数据
    NORMAL(100),
    // 物料分类
    ITEM_CLASS(110),
    // 整数和浮点数
    DECIMAL(120),
    FLEX(130);

    private static final long serialVersionUID = 8176499970704037397L;

    private final int seq;

    MulImportPropConvertSeq(int seq) {
        this.seq = seq;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * Scans the constants in declaration order. A number with no constant, such as 30, returns
     * null, so callers must check.
     */
    public static MulImportPropConvertSeq getEnum(int type) {
        for (MulImportPropConvertSeq seqEnum : MulImportPropConvertSeq.values()) {
            if (seqEnum.getSeq() == type) {
                return seqEnum;
            }
        }
        return null;
    }
}
