/*
 * Serializable cache of a field-mapping step's position: the sheet index and real sheet name, the
 * current mapping node, the indexes of the lower and upper related fields, and the list of
 * MulOneFieldMappingVo mappings. It is a plain bean whose two constructors differ only in how much
 * they fill.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;
import java.util.List;

/**
 * 字段映射缓存
 *
 */
public class MulFieldMappingCacheVo implements Serializable {

    private static final long serialVersionUID = -7508037096983452057L;
    /**
     * 当前的sheet index，如：Sheet1,...,...
     */
    private String curDataSheetIndex;

    /**
     * 当前的sheet name，如Sheet1的真实名字
     */
    private String curDataSheetName;

    /**
     * 当前的字段映射节点
     */
    private String currentNode;

    /**
     * 当前字段映射的下级关联字段index
     */
    private int lowerRelationField;

    /**
     * 当前字段映射的上级关联字段index
     */
    private int superRelationField;

    /**
     * 一套新的字段映射信息
     */
    private List<MulOneFieldMappingVo> oneFieldMappingVos;

    /**
     * Leaves the strings and list null and both indexes 0.
     */
    public MulFieldMappingCacheVo() {
    }

    /**
     * Does not set the mapping list, which stays null until setOneFieldMappingVos runs.
     */
    public MulFieldMappingCacheVo(String curDataSheetIndex, String curDataSheetName, String currentNode, int lowerRelationField, int superRelationField) {
        this.curDataSheetIndex = curDataSheetIndex;
        this.curDataSheetName = curDataSheetName;
        this.currentNode = currentNode;
        this.lowerRelationField = lowerRelationField;
        this.superRelationField = superRelationField;
    }

    public String getCurDataSheetIndex() {
        return curDataSheetIndex;
    }

    public void setCurDataSheetIndex(String curDataSheetIndex) {
        this.curDataSheetIndex = curDataSheetIndex;
    }

    public String getCurDataSheetName() {
        return curDataSheetName;
    }

    public void setCurDataSheetName(String curDataSheetName) {
        this.curDataSheetName = curDataSheetName;
    }

    public String getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(String currentNode) {
        this.currentNode = currentNode;
    }

    /**
     * Returns 0 when never set.
     */
    public int getLowerRelationField() {
        return lowerRelationField;
    }

    public void setLowerRelationField(int lowerRelationField) {
        this.lowerRelationField = lowerRelationField;
    }

    public int getSuperRelationField() {
        return superRelationField;
    }

    public void setSuperRelationField(int superRelationField) {
        this.superRelationField = superRelationField;
    }

    public List<MulOneFieldMappingVo> getOneFieldMappingVos() {
        return oneFieldMappingVos;
    }

    /**
     * Stores the caller's list reference without copying it.
     */
    public void setOneFieldMappingVos(List<MulOneFieldMappingVo> oneFieldMappingVos) {
        this.oneFieldMappingVos = oneFieldMappingVos;
    }
}
