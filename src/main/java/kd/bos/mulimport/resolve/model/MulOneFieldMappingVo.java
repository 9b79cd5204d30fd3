/*
 * Holds the mapping state of one field: its field info, a flag for whether it is mapped, the Excel
 * field, the mapping field and its display form. With no constructor declared, every field starts
 * as null or false and is filled only through setters.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;

public class MulOneFieldMappingVo implements Serializable {

    private static final long serialVersionUID = -5054495668798474229L;

    private MulFieldInfo fieldInfo;
    /**
     * Exposed as the boolean property through isMapping and setMapping.
     */
    private boolean isMapping;
    private String excelField;
    private String mappingField;
    private String mappingFieldShow;

    public MulFieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(MulFieldInfo fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public boolean isMapping() {
        return isMapping;
    }

    public void setMapping(boolean mapping) {
        isMapping = mapping;
    }

    public String getExcelField() {
        return excelField;
    }

    public void setExcelField(String excelField) {
        this.excelField = excelField;
    }

    public String getMappingField() {
        return mappingField;
    }

    public void setMappingField(String mappingField) {
        this.mappingField = mappingField;
    }

    public String getMappingFieldShow() {
        return mappingFieldShow;
    }

    public void setMappingFieldShow(String mappingFieldShow) {
        this.mappingFieldShow = mappingFieldShow;
    }
}
