/*
 * Links one bill field to its import source. A mapping holds the property number plus either a
 * match property, or an Excel column index, column name and conversion sequence. Equality and hash
 * use only propNumber and matchProp. This matters in the BidiMap of column index to mapping, which
 * keeps values unique: putting a mapping equal to an existing one removes the earlier column's
 * entry.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * @Description 导入所需字段的属性信息
 */
public class MulImportPropColMapping implements Serializable {

    private static final long serialVersionUID = 991655287444384695L;
    // 字段编码
    private String propNumber;
    // 匹配方式
    private String matchProp;
    // excel列index
    private Integer excelColIndex;
    // 列名(去掉必填标识*)
    private String colName;
    // 转换序列
    private MulImportPropConvertSeq convertSeq;

    /**
     * Builds a mapping with only field and match property; column index, column name and
     * conversion sequence stay null.
     */
    public MulImportPropColMapping(String propNumber, String matchProp) {
        this.propNumber = propNumber;
        this.matchProp = matchProp;
    }

    /**
     * Builds a column mapping with matchProp null. Two mappings from this constructor for the same
     * field are equal, such as field "f1" at column 3 and "f1" at column 5.
     */
    public MulImportPropColMapping(String propNumber, Integer excelColIndex, String colName, MulImportPropConvertSeq convertSeq) {
        this.propNumber = propNumber;
        this.excelColIndex = excelColIndex;
        this.colName = colName;
        this.convertSeq = convertSeq;
    }

    public String getPropNumber() {
        return propNumber;
    }

    public void setPropNumber(String propName) {
        this.propNumber = propName;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getMatchProp() {
        return matchProp;
    }

    public void setMatchProp(String matchProp) {
        this.matchProp = matchProp;
    }

    public Integer getExcelColIndex() {
        return excelColIndex;
    }

    public void setExcelColIndex(Integer excelColIndex) {
        this.excelColIndex = excelColIndex;
    }

    public MulImportPropConvertSeq getConvertSeq() {
        return convertSeq;
    }

    public void setConvertSeq(MulImportPropConvertSeq convertSeq) {
        this.convertSeq = convertSeq;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MulImportPropColMapping that = (MulImportPropColMapping) o;
        return Objects.equals(propNumber, that.propNumber) && Objects.equals(matchProp, that.matchProp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(propNumber, matchProp);
    }
}
