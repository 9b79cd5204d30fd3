// Stand-in for the host platform's class kd.bos.dataentity.utils.Uuid8.
package kd.bos.dataentity.utils;

import java.util.UUID;

/**
 * Short random ids.
 */
public class Uuid8 {

	private static final char[] CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private Uuid8() {
	}

	/** Eight letters and digits from a random UUID: each 4 hex digits give one character. */
	public static String generateShortUuid() {
		String hex = UUID.randomUUID().toString().replace("-", "");
		StringBuilder sb = new StringBuilder(8);
		for (int i = 0; i < 8; i++) {
			int v = Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16);
			sb.append(CHARS[v % CHARS.length]);
		}
		return sb.toString();
	}
}
