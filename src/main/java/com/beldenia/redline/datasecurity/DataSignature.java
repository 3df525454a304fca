package com.beldenia.redline.datasecurity;

import com.beldenia.redline.basecode.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed digests of text, as Base64.
 */
public class DataSignature {

	/**
	 * HmacSHA256 of data, keyed by key.
	 */
	public static String digitalDigest(String key, String data) throws Exception {
		return hmac("HmacSHA256", key, data);
	}

	/**
	 * HmacSHA1 of data, keyed by key.
	 */
	public static String digitalSignatureHSHA(String key, String data) throws Exception {
		return hmac("HmacSHA1", key, data);
	}

	private static String hmac(String algorithm, String key, String data) throws Exception {
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
		return Base64.encodeBase64String(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}
}
