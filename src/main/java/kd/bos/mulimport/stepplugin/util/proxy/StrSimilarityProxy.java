/*
 * Picks, from a list of candidate words, the one most similar to a field name, provided its score
 * reaches a threshold and its position is not already claimed in hasMatched. Scoring is delegated
 * to the IStringSimilarity instance returned by innerFindSimilarityAlgorithm. The chosen word's
 * index and score come back as a StrSimilarityResult, or null when nothing qualifies.
 */
package kd.bos.mulimport.stepplugin.util.proxy;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mulimport.stepplugin.util.IStringSimilarity;
import kd.bos.mulimport.stepplugin.util.impl.JaccardStringSimilarity;
import kd.bos.util.CollectionUtils;

public class StrSimilarityProxy {

	private final static String SIMILARITY  = JaccardStringSimilarity.class.getName();
	/**
	 * Default minimum score a word must reach to be matched.
	 */
	private final static double THRESHOLD = 0.75;

	public static StrSimilarityResult getSimilaritiesWord(String fieldName, List<String> wordList, Set<Integer> hasMatched) {
		return getSimilaritiesWord(fieldName, wordList, hasMatched, THRESHOLD);
	}

	public static StrSimilarityResult getSimilaritiesWord(String fieldName, List<String> wordList, Set<Integer> hasMatched, double scoreHold){
		if(!StringUtils.isEmpty(fieldName) && !CollectionUtils.isEmpty(wordList)) {
			int resultIndex = -1;
			double score = 0;
			IStringSimilarity iStringSimilarity = innerFindSimilarityAlgorithm(SIMILARITY);

			for (int index = 0; index < wordList.size(); index++) {
				String word = wordList.get(index);
				if (!StringUtils.isEmpty(word)) {
					double curScore = iStringSimilarity.calcStrSimilarity(fieldName, word);
					// Strict > keeps the earliest of equal scores; e.g. scores 0.8 at index 1 and
					// 0.9 at index 3, with 3 in hasMatched, give index 1. Because score starts at
					// 0, a zero score is never chosen.
					if (curScore >= scoreHold && curScore > score && !hasMatched.contains(index)) {
						score = curScore;
						resultIndex = index;
					}
				}
			}

			if (resultIndex == -1) {
				return null;
			}
			return new StrSimilarityResult(resultIndex, score);
		}
		return null;
	}
	
	/**
	 * Only the JaccardStringSimilarity class name is recognised; any other name throws.
	 */
	private static IStringSimilarity innerFindSimilarityAlgorithm(String algorithm) {
		if (JaccardStringSimilarity.class.getName().equals(algorithm)) {
			return JaccardStringSimilarity.INSTANCE;
		}
		throw new UnsupportedOperationException("Unknown SimilarityAlgorithm：" + algorithm);
	}
}
