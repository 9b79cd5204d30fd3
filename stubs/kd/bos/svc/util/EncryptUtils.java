// Stand-in for the host platform's class kd.bos.svc.util.EncryptUtils.
package kd.bos.svc.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncryptUtils {
	public static String encodeBase64(String text) {
		return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
