/*
 * Tests the text ride QR form. Online codes are encrypted with the asymmetric private key and read
 * with the public key, and offline codes use the symmetric key. It also covers the deprecated
 * QrCodeSecurity helpers with key strings or key files and the limit on the length of the joined
 * fields. Blank, changed or wrong-key ciphertext must be refused.
 */
package com.beldenia.redline.datasecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.beldenia.redline.exception.KmsException;
import com.beldenia.redline.keymanagement.KeySecurity;
import com.beldenia.redline.qrcodedata.QrCodeData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class QrCodeDataSecurityTextTest {

	private static Map<String, String> rsa;

	private static String aes;

	private static QrCodeDataSecurity security;

	@BeforeAll
	static void keys() throws Exception {
		rsa = KeySecurity.getAsymmetricKeys();
		aes = KeySecurity.generateSymmetricKey();
		security = new QrCodeDataSecurity(new HashMap<>(Map.of("01", rsa.get("privateKey"))),
				new HashMap<>(Map.of("01", rsa.get("publicKey"))), new HashMap<>(Map.of("01", aes)));
	}

	/**
	 * businessTime 23:30 plus travelTime 120 pushes the expired time past midnight.
	 */
	private static QrCodeData ride(String expirationTime) {
		QrCodeData data = new QrCodeData();
		data.setRunModel("1");
		data.setKeyVersion("01");
		data.setBusinessTime("20261218233000");
		data.setExpirationTime(expirationTime);
		data.setTravelTime("120");
		return data;
	}

	/** The ciphertext alone, without runModel, keyVersion and the expired time. */
	private static String cipherText(String code) {
		// The first three characters are runModel (one) and keyVersion (two); the last 14 are the
		// expired time.
		return code.substring(3, code.length() - 14);
	}

	/**
	 * Every round trip here issues ride("45"), so that is the expected result.
	 */
	private static void assertRide(QrCodeData read) {
		assertEquals(ride("45").toString(), read.toString());
	}

	private static void assertCode(String code, Executable call) {
		assertEquals(code, assertThrows(KmsException.class, call).getCode());
	}

	@Test
	void onlineCodeRoundTrips() throws Exception {
		String code = security.encryptByPriKey(ride("45"), security.getPrivateKey().get("01"));
		// Prefix 101 is runModel 1 then keyVersion 01; 20261218233000 plus 45 and 120 minutes is
		// 20261219021500.
		assertEquals("101", code.substring(0, 3));
		assertEquals("20261219021500", code.substring(code.length() - 14));
		assertRide(security.decryptByPubKey(cipherText(code), security.getPublicKey().get("01")));
		// A reader built from the public key alone must read the same ciphertext.
		QrCodeDataSecurityDecrypt reader = new QrCodeDataSecurityDecrypt(new HashMap<>(Map.of("01", rsa.get("publicKey"))));
		assertRide(reader.decryptByPubKey(cipherText(code), reader.getPublicKey().get("01")));
	}

	@Test
	void offlineCodeRoundTrips() throws Exception {
		String code = security.encryptByOfflineKey(ride("45"), security.getOfflineEncKey().get("01"));
		assertEquals("20261219021500", code.substring(code.length() - 14));
		assertRide(security.decryptByOfflineKey(cipherText(code), security.getOfflineDecKey().get("01")));
	}

	@Test
	void deprecatedClassRoundTripsWithKeyStringOrFile(@TempDir Path dir) throws Exception {
		// Writes the generated keys to temporary files so the file overloads are checked against
		// the string overloads.
		File privateKey = Files.writeString(dir.resolve("private.key"), rsa.get("privateKey")).toFile();
		File publicKey = Files.writeString(dir.resolve("public.key"), rsa.get("publicKey")).toFile();
		File aesKey = Files.writeString(dir.resolve("aes.key"), aes).toFile();
		assertRide(QrCodeSecurity.onlineDecrypt(cipherText(QrCodeSecurity.onlineEncryption(ride("45"), privateKey)), publicKey));
		assertRide(QrCodeSecurity.onlineDecrypt(cipherText(QrCodeSecurity.onlineEncryption(ride("45"), rsa.get("privateKey"))),
				rsa.get("publicKey")));
		assertRide(QrCodeSecurity.outlineDecrypt(cipherText(QrCodeSecurity.outlineEncryption(ride("45"), aesKey)), aesKey));
		assertRide(QrCodeSecurity.outlineDecrypt(cipherText(QrCodeSecurity.outlineEncryption(ride("45"), aes)), aes));
	}

	@Test
	void textOverThirtyOneCharactersIsRefused() throws Exception {
		// 1,01,20261218233000,1234567,120 is 31 characters
		security.encryptByPriKey(ride("1234567"), security.getPrivateKey().get("01"));
		// 12345678 makes the joined text 32 characters, one too many, for both online and offline
		// codes.
		assertCode("KYS006", () -> security.encryptByPriKey(ride("12345678"), security.getPrivateKey().get("01")));
		assertCode("KYS006", () -> security.encryptByOfflineKey(ride("12345678"), security.getOfflineEncKey().get("01")));
		// The deprecated helper returns null rather than throwing; the key file named here does
		// not exist.
		assertNull(QrCodeSecurity.outlineEncryption(ride("12345678"), new File("unused.key")));
		assertNull(QrCodeSecurity.outlineEncryption(ride("12345678"), aes));
	}

	@Test
	void blankChangedOrWrongKeyCiphertextIsRefused() throws Exception {
		String code = cipherText(security.encryptByPriKey(ride("45"), security.getPrivateKey().get("01")));
		Cipher publicKey = security.getPublicKey().get("01");
		// Empty ciphertext must give KYS004.
		assertCode("KYS004", () -> security.decryptByPubKey("", publicKey));
		// Replacing the character at index 10 alters the ciphertext.
		String changed = (code.charAt(10) == 'A' ? "B" : "A");
		assertCode("KYS004", () -> security.decryptByPubKey(code.substring(0, 10) + changed + code.substring(11), publicKey));
		// A second offline key must not read codes made with the first.
		QrCodeDataSecurity other = new QrCodeDataSecurity(null, null,
				new HashMap<>(Map.of("01", KeySecurity.generateSymmetricKey())));
		String offline = cipherText(security.encryptByOfflineKey(ride("45"), security.getOfflineEncKey().get("01")));
		assertCode("KYS004", () -> other.decryptByOfflineKey(offline, other.getOfflineDecKey().get("01")));
		// This key string is refused as an offline key, so the helper returns null.
		assertNull(QrCodeSecurity.outlineEncryption(ride("45"), "c2hvcnQ="));
	}
}
