/*
 * Serializable pairing of a collect type with the Excel column index it applies to; both are set
 * only through the constructor.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;

/**
 * 收集有意义的实体，字段模型属性的类(如主业务组织，基础资料和对应要校验的excel行数据)
 *
 */
public class MulImportCollectModel implements Serializable {

    private static final long serialVersionUID = 2661022384343252975L;
    private MulImportCollectTypeEnum mulImportCollectTypeEnum;

    private Integer excelColIndex;

    /**
     * Leaves both the type and the column index null.
     */
    public MulImportCollectModel() {
    }

    public MulImportCollectModel(MulImportCollectTypeEnum mulImportCoollectTypeEnum, Integer excelColIndex) {
        this.mulImportCollectTypeEnum = mulImportCoollectTypeEnum;
        this.excelColIndex = excelColIndex;
    }

    public MulImportCollectTypeEnum getMulImportCollectTypeEnum() {
        return mulImportCollectTypeEnum;
    }

    public Integer getExcelColIndex() {
        return excelColIndex;
    }
}
