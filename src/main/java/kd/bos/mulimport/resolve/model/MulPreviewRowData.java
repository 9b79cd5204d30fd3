/*
 * Holds one preview row. showData is the list of cell texts to display, contactVal is an optional
 * linking value, and contactShowData collects nested rows of the same type, so rows can form a
 * tree.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MulPreviewRowData implements Serializable {
    private static final long serialVersionUID = -5864822613787590651L;

    /**
     * Starts as an empty list, but the one- and two-argument constructors replace it with the
     * caller's list itself, so later changes to that list show here.
     */
    private List<String> showData = new ArrayList<>();
    /**
     * Stays null unless the two-argument constructor or setContactVal fills it.
     */
    private String contactVal;
    // 包含子节点抽取数据
    private List<MulPreviewRowData> contactShowData = new ArrayList<>();

    public MulPreviewRowData() {
    }

    public MulPreviewRowData(List<String> showData) {
        this.showData = showData;
    }

    public MulPreviewRowData(List<String> showData, String contactVal) {
        this.showData = showData;
        this.contactVal = contactVal;
    }

    public List<String> getShowData() {
        return showData;
    }


    public List<MulPreviewRowData> getContactShowData() {
        return contactShowData;
    }

    public String getContactVal() {
        return contactVal;
    }

    public void setContactVal(String contactVal) {
        this.contactVal = contactVal;
    }
}
