/*
 * Mutable holder for the state of one entry import validation. It keeps flags for error columns,
 * data and valid sheets, a sequence number, and lists of valid sheet names and entry names. It
 * also keeps the last matched id row per entry and a running data row count per entry.
 */
package kd.bos.form.plugin.importentry.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportEntryValid {

    // 存在错误列
    private Boolean hasErrorCol = false;

    private Boolean hasData = false;

    private int validSeq = 0;

    /**
     * Unlike the other flags, this one starts as null rather than false until it is set.
     */
    private Boolean hasAnySheetValid;

    private List<String> validSheetNames = new ArrayList<>();

    private List<String> entryNames = new ArrayList<>();

    private Map<String, Long> matchIdDataRows = new HashMap<>();

    private Map<String, Integer> dataRows = new HashMap<>();

    public Boolean getHasErrorCol() {
        return hasErrorCol;
    }

    public void setHasErrorCol(Boolean hasErrorCol) {
        this.hasErrorCol = hasErrorCol;
    }

    public Boolean getHasData() {
        return hasData;
    }

    public void setHasData(Boolean hasData) {
        this.hasData = hasData;
    }

    public int getValidSeq() {
        return validSeq;
    }

    public void setValidSeq(int validSeq) {
        this.validSeq = validSeq;
    }

    public Boolean getHasAnySheetValid() {
        return hasAnySheetValid;
    }

    public void setHasAnySheetValid(Boolean hasAnySheetValid) {
        this.hasAnySheetValid = hasAnySheetValid;
    }

    public List<String> getValidSheetNames() {
        return validSheetNames;
    }

    public void setValidSheetNames(List<String> validSheetNames) {
        this.validSheetNames = validSheetNames;
    }

    public List<String> getEntryNames() {
        return entryNames;
    }

    public void setEntryNames(List<String> entryNames) {
        this.entryNames = entryNames;
    }

    public Map<String, Long> getMatchIdDataRows() {
        return matchIdDataRows;
    }

    /**
     * A later call for the same entry replaces the earlier row, so only the last one is kept.
     */
    public void addMatchIdDataRow(String entryName, Long row) {
        this.matchIdDataRows.put(entryName, row);
    }

    /**
     * The first call for an entry stores 1, so three calls for one entry give 3.
     */
    public void addDataRow(String entryName) {
        Integer row = dataRows.get(entryName);
        if (row == null) {
            row = 0;
        }
        this.dataRows.put(entryName, ++row);
    }

    /**
     * Call addDataRow for the entry first: an absent count is null, and unboxing it to int throws
     * NullPointerException.
     */
    public int getDataRows(String entryName) {
        return dataRows.get(entryName);
    }
}
