/*
 * Contract for reporting how many bills an import has processed.
 */
package kd.bos.mulimport.background;

/**
 * 多实体导入进度接口
 */
public interface MulImportProgress {

    void feedbackProgress(int finishBillNum, int totalBillNum, boolean isFirstImport, boolean chooseFirstImport);
}
