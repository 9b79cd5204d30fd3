/*
 * Pairs a node id with a list of MulFieldInfo entries. The list is stored as given, and the getter
 * returns that same list.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;
import java.util.List;

/*
 * @Description 多数据项分组树节点字段Map对象
 */
public class MulNodeFieldMap implements Serializable {

    private static final long serialVersionUID = 3786971583503536146L;

    private String nodeId;
    private List<MulFieldInfo> mulFieldInfoList;

    /**
     * Leaves both nodeId and the list null until set.
     */
    public MulNodeFieldMap() {
    }

    public MulNodeFieldMap(String nodeId, List<MulFieldInfo> mulFieldInfoList) {
        this.nodeId = nodeId;
        this.mulFieldInfoList = mulFieldInfoList;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public List<MulFieldInfo> getMulFieldInfoList() {
        return mulFieldInfoList;
    }

    public void setMulFieldInfoList(List<MulFieldInfo> mulFieldInfoList) {
        this.mulFieldInfoList = mulFieldInfoList;
    }
}
