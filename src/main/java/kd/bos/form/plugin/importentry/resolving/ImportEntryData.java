/*
 * Carries one unit of parsed entry data: the JSON to insert, the entry key it belongs to, its
 * entity mapping, and the start and end indexes of its source rows.
 */
package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSONObject;

/**
 * import data过程中数据组装
 */
public class ImportEntryData {
    //起始索引，用于回显
    private int startIndex;
    //结束索引，用于回显：列表索引，每一个sheet各有不同索引
    private int endIndex;
    //待插入单据价数据对象
    private JSONObject data;
    //单据体标识
    private String entryName;

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public ImportEntryEntityMapping getEntryEntityMapping() {
        return entryEntityMapping;
    }

    /**
     * Fixed at construction; unlike the other fields, it has no setter.
     */
    private final ImportEntryEntityMapping entryEntityMapping;

    public ImportEntryData(int startIndex, int endIndex, JSONObject data, String entryName, ImportEntryEntityMapping entryEntityMapping) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
        this.entryName = entryName;
        this.entryEntityMapping = entryEntityMapping;
    }

    /**
     * Returns true for null data and for an empty JSON object alike, so a single check covers both
     * cases.
     */
    public boolean isEmpty() {
        return (data == null || data.isEmpty());
    }
}
