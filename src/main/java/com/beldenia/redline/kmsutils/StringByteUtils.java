package com.beldenia.redline.kmsutils;

import java.io.UnsupportedEncodingException;

public class StringByteUtils {

	/**
	 * The sum of the text's bytes (unsigned) modulo length.
	 */
	static public int getRandom(String text, int length, String charsetName) throws UnsupportedEncodingException {
		int sum = 0;
		for (byte b : text.getBytes(charsetName)) {
			sum += b & 0xFF;
		}
		return sum % length;
	}

	/**
	 * A copy of source with replacement written from index on, wrapping round to the start; the
	 * length stays that of source.
	 */
	static public byte[] replaceByte(byte[] source, byte[] replacement, int index) {
		byte[] result = source.clone();
		for (int i = 0; i < replacement.length; i++) {
			result[(index + i) % result.length] = replacement[i];
		}
		return result;
	}
}
