package kd.bos.mulimport.stepplugin.util.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.mulimport.stepplugin.util.IStringSimilarity;

/**
 * Jaccard similarity of the character sets of two strings: shared characters divided by all
 * distinct characters, from 0 (nothing shared) to 1 (same characters).
 */
public class JaccardStringSimilarity implements IStringSimilarity {

	/**
	 * The class holds no state, so one instance is shared.
	 */
	public static final JaccardStringSimilarity INSTANCE = new JaccardStringSimilarity();

	private JaccardStringSimilarity() {
	}

	@Override
	public double calcStrSimilarity(CharSequence source, CharSequence target) {
		// A null on either side scores 0, even when both are null.
		if (source == null || target == null) {
			return 0d;
		}
		// Order and repeats are ignored, so "aab" against "ba" scores 1.0.
		Set<Character> sourceChars = toCharSet(source);
		Set<Character> targetChars = toCharSet(target);
		// Two empty strings have nothing to compare and count as unlike.
		if (sourceChars.isEmpty() && targetChars.isEmpty()) {
			return 0d;
		}
		Set<Character> union = new HashSet<>(sourceChars);
		union.addAll(targetChars);
		int shared = 0;
		for (Character c : sourceChars) {
			if (targetChars.contains(c)) {
				shared++;
			}
		}
		// The union is never empty here. For example, "abc" against "bcd" shares 2 of 4 distinct
		// characters, giving 0.5. One empty side scores 0.
		return (double) shared / union.size();
	}

	private static Set<Character> toCharSet(CharSequence str) {
		// Characters are UTF-16 units, so a surrogate pair counts as two.
		Set<Character> chars = new HashSet<>(str.length());
		for (int i = 0; i < str.length(); i++) {
			chars.add(str.charAt(i));
		}
		return chars;
	}
}
