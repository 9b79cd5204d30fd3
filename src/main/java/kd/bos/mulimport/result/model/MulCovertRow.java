/*
 * Holds one converted row: its Excel row index, the contact value it offers to child rows, the
 * contact value linking it to its parent, and whether it succeeded. MulEntityImportResult filters
 * lists of these by each of these fields.
 */
package kd.bos.mulimport.result.model;

/**
 * 转换后的行，记录行号、关联值及是否成功
 */
public class MulCovertRow {

    private int rowIndex;

    private String nextContactVal;

    private String parentContactVal;

    private boolean isSuccess;

    public MulCovertRow(int rowIndex,String nextContactVal,String parentContactVal,boolean isSuccess) {
        this.rowIndex = rowIndex;
        this.nextContactVal = nextContactVal;
        this.parentContactVal = parentContactVal;
        this.isSuccess = isSuccess;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getNextContactVal() {
        return nextContactVal;
    }

    public void setNextContactVal(String nextContactVal) {
        this.nextContactVal = nextContactVal;
    }

    public String getParentContactVal() {
        return parentContactVal;
    }

    public void setParentContactVal(String parentContactVal) {
        this.parentContactVal = parentContactVal;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }
}
