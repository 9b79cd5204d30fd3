/*
 * Serializable description of one parsed field: number, name, display name, real name, related
 * field name, field type, fill order, row index in the sheet, whether it is required and a
 * permission type code. It is a plain bean with getters and setters and no equals override, so
 * instances compare by identity.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;

/**
 * 单个字段解析的信息实体
 *
 */
public class MulFieldInfo implements Serializable {
    private static final long serialVersionUID = 2569003833307113848L;
    //编码
    private String number;
    //名字
    private String name;
    //展示名
    private String showName;
    //类型 1=基础资料 2=日期 3=多语言 4=大文本, 5=双日期
    private MulFieldTypeEnum fieldType;
    //excel数据填充顺序
    private MulImportPropConvertSeq propSeq = MulImportPropConvertSeq.NORMAL;
    //在excel中的行索引
    private int rowIndex;
    //是否必填
    private boolean isMustInput;
    //字段权限类型
    private int type;
    //真实名字
    private String realName;
    //关联字段名字
    private String relationFieldName;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    /**
     * Returns null until set; the numeric codes in the field comment match
     * MulFieldTypeEnum.getType.
     */
    public MulFieldTypeEnum getFieldType() {
        return fieldType;
    }

    public void setFieldType(MulFieldTypeEnum fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Defaults to 0 when never set, which is also a valid first-row index.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isMustInput() {
        return isMustInput;
    }

    public void setMustInput(boolean mustInput) {
        isMustInput = mustInput;
    }

    /**
     * NORMAL unless a setter replaces it.
     */
    public MulImportPropConvertSeq getPropSeq() {
        return propSeq;
    }

    public void setPropSeq(MulImportPropConvertSeq propSeq) {
        this.propSeq = propSeq;
    }

    /**
     * Static accessor for the serialization id, not per-instance data.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getRelationFieldName() {
        return relationFieldName;
    }

    public void setRelationFieldName(String relationFieldName) {
        this.relationFieldName = relationFieldName;
    }

    /**
     * Lists every field; strings are quoted and a null shows as null.
     */
    @Override
    public String toString() {
        return "MulFieldInfo{" +
                "number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", showName='" + showName + '\'' +
                ", fieldType=" + fieldType +
                ", propSeq=" + propSeq +
                ", rowIndex=" + rowIndex +
                ", isMustInput=" + isMustInput +
                ", type=" + type +
                ", realName='" + realName + '\'' +
                ", relationFieldName='" + relationFieldName + '\'' +
                '}';
    }
}
