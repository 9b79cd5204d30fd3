/*
 * Holds a matched word's index in the candidate list and its similarity score, both fixed by the
 * constructor as StrSimilarityProxy builds it, plus a MulFieldInfo slot that callers can fill
 * after the match.
 */
package kd.bos.mulimport.stepplugin.util.proxy;

import kd.bos.mulimport.resolve.model.MulFieldInfo;

public class StrSimilarityResult {

    /**
     * Not set by the constructor; null until setFieldInfo is called.
     */
    private MulFieldInfo fieldInfo;
    private int fillIndex;
    private double score;

    public StrSimilarityResult(int fillIndex, double score ) {
        this.fillIndex = fillIndex;
        this.score = score;
    }

    public int getFillIndex() {
        return fillIndex;
    }

    public double getScore(){
        return score;
    }

    public MulFieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(MulFieldInfo fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    @Override
    public String toString() {
        return "StrSimilarityResult{" +
                "fieldInfo=" + fieldInfo +
                ", fillIndex=" + fillIndex +
                ", score=" + score +
                '}';
    }
}
