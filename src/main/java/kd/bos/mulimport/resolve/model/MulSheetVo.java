/*
 * Serializable description of one worksheet: its number, its name, its header cell texts and an
 * entity row value. Setters let it be filled in after the no-argument constructor.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;
import java.util.List;

/**
 * sheet页
 */
public class MulSheetVo implements Serializable {

    private static final long serialVersionUID = 1939706367950969016L;

    private int sheetNo;

    private int entityRow;

    private String sheetName;

    /**
     * Stored by reference as given to the constructor or setter, and null when the no-argument
     * constructor is used and nothing is set, so callers must check before iterating.
     */
    private List<String> headCells;

    public MulSheetVo() {
    }

    public MulSheetVo(int sheetNo, int entityRow, String sheetName, List<String> headCells) {
        this.sheetNo = sheetNo;
        this.entityRow = entityRow;
        this.sheetName = sheetName;
        this.headCells = headCells;
    }

    public int getSheetNo() {
        return sheetNo;
    }

    public void setSheetNo(int sheetNo) {
        this.sheetNo = sheetNo;
    }

    public int getEntityRow() {
        return entityRow;
    }

    public void setEntityRow(int entityRow) {
        this.entityRow = entityRow;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public List<String> getHeadCells() {
        return headCells;
    }

    public void setHeadCells(List<String> headCells) {
        this.headCells = headCells;
    }
}
