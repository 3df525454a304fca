package com.beldenia.redline.kmsutils;

public class KmsStringUtils {

	static public boolean isBlank(String str) {
		if (str == null || str.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
}
