/*
 * Checks whether strings are null or empty; anyNullOrEmpty returns false when given no strings.
 */
package com.prilano.talkingkote.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean anyNullOrEmpty(String... strings) {
		for (String s : strings) {
			if (isEmpty(s)) {
				return true;
			}
		}
		return false;
	}
}
