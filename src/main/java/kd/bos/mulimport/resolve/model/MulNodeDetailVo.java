/*
 * Holds one node of a grouping tree: its row id, its parent's row id, number, name, node type and
 * main type name. It is serializable and has plain getters and setters for each field.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;

/*
 * @Description 多数据项分组树节点对象
 */
public class MulNodeDetailVo implements Serializable {

    private static final long serialVersionUID = 5983494748370927909L;

    private int rowId;
    private String nodeNumber;
    private int parentRowId;
    private String nodeName;
    private String mainTypeName;

    private int nodeType;

    /**
     * Leaves the int fields at 0 and the strings at null.
     */
    public MulNodeDetailVo() {
    }

    /**
     * The parameter order differs from the field order: nodeType comes before mainTypeName, at the
     * end of the list.
     */
    public MulNodeDetailVo(int rowId, String nodeNumber, int parentRowId, String nodeName, int nodeType, String mainTypeName) {
        this.rowId = rowId;
        this.nodeNumber = nodeNumber;
        this.parentRowId = parentRowId;
        this.nodeName = nodeName;
        this.nodeType = nodeType;
        this.mainTypeName = mainTypeName;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public int getParentRowId() {
        return parentRowId;
    }

    public void setParentRowId(int parentRowId) {
        this.parentRowId = parentRowId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getMainTypeName() {
        return mainTypeName;
    }

    public void setMainTypeName(String mainTypeName) {
        this.mainTypeName = mainTypeName;
    }
}
