/*
 * Static helpers that fetch a per-device key and encrypt short text through KeySecurity, turning
 * failures into logged return values instead of exceptions. getDeceKey gets a client key for a
 * device code from a key file or key string, and the securityData overloads encrypt with either
 * that client key or a device code plus a major key. No state is shared beyond the static logger,
 * so the methods can be called in any order.
 */
package com.beldenia.redline.equipmentsecurity;

import com.beldenia.redline.keymanagement.KeySecurity;
import com.beldenia.redline.kmsmodule.AbstractKey;
import com.beldenia.redline.kmsutils.StringUtils;
import com.beldenia.redline.logger.Logger;
import com.beldenia.redline.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;

public class DeviceSecurity extends AbstractKey {

	/**
	 * Every method here logs its caught exception through this logger and does not rethrow it.
	 */
	private static Logger log = LoggerFactory.getLogger(DeviceSecurity.class);

	/**
	 * Calls KeySecurity with the device code first and the key file second. On IOException the
	 * error is logged and null is returned, so a null result means the lookup failed.
	 */
	public static String getDeceKey(File securityKey, String deviceCode) {
		String deceKey = null;
		try {
			deceKey = KeySecurity.getDeceKeyToClient(deviceCode, securityKey);
			return deceKey;
		} catch (IOException e) {
			log.error("occur excepton ", e);
			return deceKey;
		}
	}
	
	
	/**
	 * Same as the File overload, but the key is given as a string.
	 */
	public static String getDeceKey(String securityKey, String deviceCode) {
		String deceKey = null;
		try {
			deceKey = KeySecurity.getDeceKeyToClient(deviceCode, securityKey);
			return deceKey;
		} catch (IOException e) {
			log.error("occur excepton ", e);
			return deceKey;
		}
	}

	public static String securityData(String sourceText, File deceKey) {
		// Input must not be blank and may have at most 8 characters: "12345678" passes, while
		// "123456789" returns null without calling KeySecurity.
		if (StringUtils.isBlank(sourceText) || sourceText.length()>8) {
			return null;
		}
		// Starts as "" rather than null, so a failed encryption returns an empty string, which
		// callers can tell apart from the null returned for rejected input.
		String cipherText = "";
		try {
			cipherText = KeySecurity.encryptSecureityByClient(sourceText, deceKey);
			return cipherText;
		} catch (Exception e) {
			log.error("occur excepton ", e);
			return cipherText;
		}
	}
	
	
	public static String securityData(String sourceText, String deceKey) {
		if (StringUtils.isBlank(sourceText) || sourceText.length()>8) {
			return null;
		}
		String cipherText = "";
		try {
			cipherText = KeySecurity.encryptSecureityByClient(sourceText, deceKey);
			return cipherText;
		} catch (Exception e) {
			log.error("occur excepton ", e);
			return cipherText;
		}
	}

	/**
	 * Service-side variant that encrypts with the device code and a major key instead of a client
	 * key. The same length rule and failure results apply.
	 */
	public static String securityData(String sourceText, String deviceCode, File majorKey) {
		if (StringUtils.isBlank(sourceText) || sourceText.length()>8) {
			return null;
		}
		String cipherText = "";
		try {
			cipherText = KeySecurity.encryptSecureityByService(sourceText, deviceCode, majorKey);
			return cipherText;
		} catch (Exception e) {
			log.error("occur excepton ", e);
			return cipherText;
		}
	}

	public static String securityData(String sourceText, String deviceCode, String majorKey) {
		if (StringUtils.isBlank(sourceText) || sourceText.length()>8) {
			return null;
		}
		String cipherText = "";
		try {
			cipherText = KeySecurity.encryptSecureityByService(sourceText, deviceCode, majorKey);
			return cipherText;
		} catch (Exception e) {
			log.error("occur excepton ", e);
			return cipherText;
		}
	}

}
