/*
 * Null-or-empty string checks; a string of spaces counts as not blank.
 */
package com.beldenia.redline.kmsutils;

public class StringUtils {

	static public boolean isBlank(String str) {
		if (str == null || str.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	static public boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
