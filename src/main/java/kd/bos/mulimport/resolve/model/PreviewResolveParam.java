/*
 * Bundles the inputs for resolving a preview: the columns to take, the node type, the data sheet
 * by index and by name, the start row, and the parent and child contact columns. It has only
 * getters, but the fields are package-private, so classes in this package can still change them
 * after construction.
 */
package kd.bos.mulimport.resolve.model;

import java.util.List;

public class PreviewResolveParam {

    /**
     * The constructor keeps the caller's list itself, so changes the caller makes afterwards show
     * through getColIndexs.
     */
    List<Integer> colIndexs;

    int nodeType;

    int dataSheetIndex;

    String dataSheetName;

    int startRow;

    int parentContactFieldCol;

    int subContactFieldCol;

    public PreviewResolveParam(List<Integer> colIndexs, int nodeType, int dataSheetIndex, String dataSheetName, int startRow,
                               int parentContactFieldCol, int subContactFieldCol) {
        this.colIndexs = colIndexs;
        this.nodeType = nodeType;
        this.dataSheetIndex = dataSheetIndex;
        this.dataSheetName = dataSheetName;
        this.startRow = startRow;
        this.parentContactFieldCol = parentContactFieldCol;
        this.subContactFieldCol = subContactFieldCol;
    }

    public List<Integer> getColIndexs() {
        return colIndexs;
    }

    public int getNodeType() {
        return nodeType;
    }

    public int getDataSheetIndex() {
        return dataSheetIndex;
    }

    public String getDataSheetName() {
        return dataSheetName;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getParentContactFieldCol() {
        return parentContactFieldCol;
    }

    public int getSubContactFieldCol() {
        return subContactFieldCol;
    }
}
