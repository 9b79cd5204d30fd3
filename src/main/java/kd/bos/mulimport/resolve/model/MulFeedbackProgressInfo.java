/*
 * Serializable progress report for a multi-organization import: the total count of rows to import
 * plus one MulEntityImportingInfo per organization task group.
 */
package kd.bos.mulimport.resolve.model;

import java.io.Serializable;
import java.util.List;

/**
 * 多组织导入对外反馈的总的进度信息
 *
 */
public class MulFeedbackProgressInfo implements Serializable {
    private static final long serialVersionUID = 5613874735216310648L;
    /**
     * 所有待导入数据条数
     */
    private int allDataNums;

    /**
     * 导入进度信息，其中每一个model代表一个任务组(按组织来分)对于整个导入的进度信息
     */
    private List<MulEntityImportingInfo> importStatusModels;

    /**
     * Leaves the count at 0 and the list null until the setters run.
     */
    public MulFeedbackProgressInfo() {

    }

    /**
     * Sets only the list; allDataNums stays 0.
     */
    public MulFeedbackProgressInfo(List<MulEntityImportingInfo> importStatusModels) {
        this.importStatusModels = importStatusModels;
    }

    public int getAllDataNums() {
        return allDataNums;
    }

    public void setAllDataNums(int allDataNums) {
        this.allDataNums = allDataNums;
    }

    public List<MulEntityImportingInfo> getImportStatusModels() {
        return importStatusModels;
    }

    public void setImportStatusModels(List<MulEntityImportingInfo> importStatusModels) {
        this.importStatusModels = importStatusModels;
    }
}
