package kd.bos.mulimport.stepplugin.util;

/**
 * <pre>
 * 计算字符串之间的相似度
 * </pre>
 */
public interface IStringSimilarity {

    /**
     * 计算字符串相似度
     *
     * @param source 字符串1
     * @param target 字符串2
     * @return 返回相似度值
     */
     double calcStrSimilarity(CharSequence source, CharSequence target);
}
