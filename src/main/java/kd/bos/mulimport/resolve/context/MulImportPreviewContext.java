/*
 * Holds preview state: a head contact value, the set of entry contact values, the header column
 * list and one row object for bill display. The collections and the row object are created with
 * the object, and the getters return them live; only the head value has a setter.
 */
package kd.bos.mulimport.resolve.context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.mulimport.resolve.model.MulDynamicColElement;
import kd.bos.mulimport.resolve.model.MulPreviewRowData;

public class MulImportPreviewContext {

    /**
     * Null until setHeadContactVal is called.
     */
    private String headContactVal;

    /**
     * HashSet, so repeated values collapse and order is not kept.
     */
    private Set<String> entryContactVal = new HashSet<>();


    /**
     * ArrayList keeps columns in the order they are added.
     */
    private List<MulDynamicColElement> headFields = new ArrayList<>();

    private MulPreviewRowData billShowData = new MulPreviewRowData();

    public String getHeadContactVal() {
        return headContactVal;
    }

    public void setHeadContactVal(String headContactVal) {
        this.headContactVal = headContactVal;
    }

    public Set<String> getEntryContactVal() {
        return entryContactVal;
    }

    public MulPreviewRowData getBillShowData() {
        return billShowData;
    }

    public List<MulDynamicColElement> getHeadFields() {
        return headFields;
    }
}
