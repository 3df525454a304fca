package com.beldenia.redline.kmsutils;

public class BaseDataUtils {

	/**
	 * Base64 made safe for URLs and JSON: '+' to '-', '/' to '_'.
	 */
	static public String ciphertextTranscoding(String ciphertext) {
		return ciphertext.replace('+', '-').replace('/', '_');
	}

	static public String ciphertextReduction(String ciphertext) {
		return ciphertext.replace('-', '+').replace('_', '/');
	}
}
