// Stand-in for the host platform's class com.tongtech.backport.java.util.Arrays.
package com.tongtech.backport.java.util;

import java.util.List;

/** Hands on to java.util.Arrays. */
public class Arrays {
	@SafeVarargs
	public static <T> List<T> asList(T... a) {
		return java.util.Arrays.asList(a);
	}
}
