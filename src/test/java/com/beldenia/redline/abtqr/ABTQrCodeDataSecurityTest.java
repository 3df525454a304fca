/*
 * Tests ABTQrCodeDataSecurity end to end with a freshly generated key pair under version 0001. It
 * issues a signed 180-character code and reads it back from text and from bytes. Damaged or
 * mismatched codes must be refused with KYS003 or KYS004, ill-fitting data with KYS006, and an
 * unknown key version with KYS005. It also tests the key helpers, including reading keys from a
 * keystore resource. All tests share the code built once in issue().
 */
package com.beldenia.redline.abtqr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldenia.redline.abtqr.data.ABTQrCodeData;
import com.beldenia.redline.basecode.Base64;
import com.beldenia.redline.exception.KmsException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ABTQrCodeDataSecurityTest {

	/**
	 * Entry 1 is the private key and entry 0 the public key, as their use in
	 * ecKeysSignVerifyAndEncrypt shows.
	 */
	private static Map<Integer, String> keys;

	private static ABTQrCodeDataSecurity security;

	private static String code;

	@BeforeAll
	static void issue() throws Exception {
		keys = ABTQrCodeDataSecurity.generatorKey();
		// Private keys first, public keys second, both under 0001, the padded form of ride()'s
		// publicKeyVersion 1.
		security = new ABTQrCodeDataSecurity(new HashMap<>(Map.of("0001", keys.get(1))),
				new HashMap<>(Map.of("0001", keys.get(0))));
		code = security.encryptQrData(ride());
	}

	/**
	 * runModel is left null, so it pads to 0000; the 10-character accountId gets 38 leading zeros.
	 */
	private static ABTQrCodeData ride() {
		ABTQrCodeData data = new ABTQrCodeData();
		data.setPublicKeyVersion("1");
		data.setAccountId("ACCOUNT-42");
		data.setBusinessTime("20261218103000");
		data.setExpirationTime("20261218113000");
		return data;
	}

	/**
	 * Fails unless the call throws KmsException with exactly this code.
	 */
	private static void assertCode(String expected, Executable call) {
		assertEquals(expected, assertThrows(KmsException.class, call).getCode());
	}

	@Test
	void issuesAndReadsSignedCode() throws Exception {
		// 180 is a 96-character signature followed by the 76-character body and the 8-character
		// header.
		assertEquals(180, code.length());
		assertEquals("0".repeat(38) + "ACCOUNT-42" + "20261218103000" + "20261218113000" + "00000001", code.substring(96));
		// Both the text form and its US-ASCII bytes must read back to the same padded fields.
		for (ABTQrCodeData read : List.of(security.decryptData(code),
				security.decryptByData(code.getBytes(StandardCharsets.US_ASCII)))) {
			assertEquals(List.of("0000", "0001", "0".repeat(38) + "ACCOUNT-42", "20261218103000", "20261218113000"),
					List.of(read.getRunModel(), read.getPublicKeyVersion(), read.getAccountId(), read.getBusinessTime(),
							read.getExpirationTime()));
			assertEquals(code, read.getPassengerReference());
			assertEquals(code.substring(0, 96), read.getSignData());
		}
		// Issues 2000 more codes to check that every one is still 180 characters, since readers
		// slice at fixed offsets.
		for (int i = 0; i < 2000; i++) {
			String again = security.encryptQrData(ride());
			assertEquals(180, again.length());
			assertEquals(again, security.decryptData(again).getPassengerReference());
		}
	}

	@Test
	void unreadableCodesAreRefused() {
		// Empty text or bytes must give KYS004, but a 179-character code gives KYS003.
		assertCode("KYS004", () -> security.decryptData(""));
		assertCode("KYS004", () -> security.decryptByData(new byte[0]));
		assertCode("KYS003", () -> security.decryptData(code.substring(1)));
		// Index 130 falls in accountId's zero padding (96 to 133), so the change keeps the layout
		// but must break verification.
		char changed = code.charAt(130) == '1' ? '2' : '1';
		assertCode("KYS004", () -> security.decryptData(code.substring(0, 130) + changed + code.substring(131)));
		// A reader holding the right public key only under 0002 must refuse a 0001 code.
		ABTQrCodeDataSecurity otherVersion = new ABTQrCodeDataSecurity(null, new HashMap<>(Map.of("0002", keys.get(0))));
		assertCode("KYS004", () -> otherVersion.decryptData(code));
	}

	@Test
	void dataThatDoesNotFitIsRefused() {
		// Each case breaks one rule of validateABTQRCode: a 49-character accountId, a 5-digit key
		// version, a 12-digit expirationTime and an empty accountId.
		ABTQrCodeData longAccount = ride();
		longAccount.setAccountId("1".repeat(49));
		ABTQrCodeData longVersion = ride();
		longVersion.setPublicKeyVersion("00001");
		ABTQrCodeData shortTime = ride();
		shortTime.setExpirationTime("202612181130");
		ABTQrCodeData noAccount = ride();
		noAccount.setAccountId("");
		for (ABTQrCodeData data : List.of(longAccount, longVersion, shortTime, noAccount)) {
			assertCode("KYS006", () -> security.encryptQrData(data));
		}
		assertCode("KYS006", () -> security.encryptQrData(null));
		ABTQrCodeData otherVersion = ride();
		otherVersion.setPublicKeyVersion("2");
		// Version 2 pads to 0002, which has no private key.
		assertCode("KYS005", () -> security.encryptQrData(otherVersion));
	}

	@Test
	void ecKeysSignVerifyAndEncrypt() throws Exception {
		// A fresh pair, independent of the keys used to issue codes.
		KeyPair keyPair = ABTQrCodeDataSecurity.getKeyPair();
		String publicKey = ABTQrCodeDataSecurity.getPublicKeyStr(keyPair);
		String privateKey = ABTQrCodeDataSecurity.getPrivateKeyStr(keyPair);
		ECPublicKey ecPublicKey = ABTQrCodeDataSecurity.getPublicKey(publicKey);
		// The private key must survive its string form byte for byte.
		assertArrayEquals(keyPair.getPrivate().getEncoded(), ABTQrCodeDataSecurity.getPrivateKey(privateKey).getEncoded());

		byte[] content = "ride".getBytes(StandardCharsets.UTF_8);
		// sign returns text; verify takes its US-ASCII bytes.
		byte[] sign = ABTQrCodeDataSecurity.sign(content, privateKey).getBytes(StandardCharsets.US_ASCII);
		assertTrue(ABTQrCodeDataSecurity.verify(content, sign, ecPublicKey));
		// Changed content must fail verification rather than throw.
		assertFalse(ABTQrCodeDataSecurity.verify("ride!".getBytes(StandardCharsets.UTF_8), sign, ecPublicKey));

		String encrypted = Base64.encodeBase64String(ABTQrCodeDataSecurity.encrypt(content, ecPublicKey));
		assertArrayEquals(content, ABTQrCodeDataSecurity.decrypt(encrypted, ABTQrCodeDataSecurity.getPrivateKey(privateKey)));
		// The constructor's cipher for 0001 encrypts and keys.get(1) decrypts, confirming which
		// entry is private.
		String withCipher = ABTQrCodeDataSecurity.encrypt("ride", security.getPublicKeyCipher().get("0001"));
		assertEquals("ride", new String(ABTQrCodeDataSecurity.decrypt(withCipher, ABTQrCodeDataSecurity.getPrivateKey(keys.get(1))),
				StandardCharsets.UTF_8));
	}

	@Test
	void readsKeysFromKeyStoreFile() throws Exception {
		// Reads keys from the test resource abt.p12.
		String file = new File(getClass().getResource("/abt.p12").toURI()).getPath();
		PublicKey publicKey = ABTQrCodeDataSecurity.readPublicKey(file);
		PrivateKey privateKey = ABTQrCodeDataSecurity.readPrivateKey(file, "changeit");
		byte[] content = "ride".getBytes(StandardCharsets.UTF_8);
		String sign = ABTQrCodeDataSecurity.sign(content, Base64.encodeBase64String(privateKey.getEncoded()));
		assertTrue(ABTQrCodeDataSecurity.verify(content, sign.getBytes(StandardCharsets.US_ASCII), (ECPublicKey) publicKey));
		// A missing file yields null, not an exception.
		assertNull(ABTQrCodeDataSecurity.readPublicKey("missing.p12"));
		assertNull(ABTQrCodeDataSecurity.readPrivateKey("missing.p12", "changeit"));
	}
}
