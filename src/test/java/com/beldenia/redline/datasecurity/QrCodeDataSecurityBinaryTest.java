/*
 * Tests the binary ride QR form of QrCodeDataSecurity and the read-only QrCodeDataSecurityDecrypt.
 * Codes issued with a key map, a single asymmetric key or the offline symmetric key must decode to
 * the same ride, and blank fields must get defaults. Unknown versions, wrong lengths, changed
 * bytes and out-of-range fields are refused with KYS002, KYS003, KYS004, KYS006 or KYS007.
 */
package com.beldenia.redline.datasecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.beldenia.redline.basecode.Base64;
import com.beldenia.redline.exception.KmsException;
import com.beldenia.redline.keymanagement.KeySecurity;
import com.beldenia.redline.qrcodedata.QrCodeDataLocal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class QrCodeDataSecurityBinaryTest {

	/**
	 * Kept so readers can be built from the public keys alone.
	 */
	private static HashMap<String, String> publicKeys;

	private static QrCodeDataSecurity security;

	@BeforeAll
	static void keys() throws Exception {
		Map<String, String> rsa = KeySecurity.getAsymmetricKeys();
		publicKeys = new HashMap<>(Map.of("01", rsa.get("publicKey")));
		// Private, public and offline key maps, each under version 01.
		security = new QrCodeDataSecurity(new HashMap<>(Map.of("01", rsa.get("privateKey"))), publicKeys,
				new HashMap<>(Map.of("01", KeySecurity.generateSymmetricKey())));
	}

	/**
	 * runModel 3 and keyVersion 01 pack to header byte 0x31; travelTime 99999 is the largest value
	 * checkLength accepts.
	 */
	private static QrCodeDataLocal ride(String keyVersion) {
		QrCodeDataLocal data = new QrCodeDataLocal();
		data.setRunModel("3");
		data.setKeyVersion(keyVersion);
		data.setBusinessTime("20261218103000");
		data.setExpirationTime("15");
		data.setTravelTime("99999");
		return data;
	}

	/**
	 * Comparing toString output covers the class name and all five fields, so runModel and
	 * keyVersion must also be restored from the header.
	 */
	private static void assertRide(QrCodeDataLocal read) {
		assertEquals(ride("01").toString(), read.toString());
	}

	private static void assertCode(String code, Executable call) {
		assertEquals(code, assertThrows(KmsException.class, call).getCode());
	}

	@Test
	void issuesAndReadsWithKeyVersions() throws Exception {
		byte[] online = Base64.decodeBase64(security.encryptQrData(ride("01"), security.getPrivateKey()));
		// One header byte plus 256 bytes of asymmetric ciphertext, which is 16 whole blocks.
		assertEquals(1 + 256, online.length);
		assertEquals(0x31, online[0]);
		assertRide(security.decryptQrData(online, security.getPublicKey()));
		byte[] single = Base64.decodeBase64(security.encryptQrData(ride("01"), security.getPrivateKey().get("01")));
		assertRide(security.decryptQrData(single, security.getPublicKey().get("01")));
		byte[] offline = Base64.decodeBase64(security.encryptQrData(ride("01"), security.getOfflineEncKey()));
		// The 24-byte body becomes two 16-byte blocks of offline ciphertext.
		assertEquals(1 + 32, offline.length);
		assertRide(security.decryptQrData(offline, security.getOfflineDecKey()));
	}

	@Test
	void blankFieldsGetDefaults() throws Exception {
		// Only keyVersion is set; runModel, expirationTime and travelTime must come back as 0, and
		// businessTime as a 14-digit current time.
		QrCodeDataLocal data = new QrCodeDataLocal();
		data.setKeyVersion("01");
		QrCodeDataLocal read = security.decryptQrData(
				Base64.decodeBase64(security.encryptQrData(data, security.getOfflineEncKey())), security.getOfflineDecKey());
		assertEquals(List.of("0", "01", "0", "0"),
				List.of(read.getRunModel(), read.getKeyVersion(), read.getExpirationTime(), read.getTravelTime()));
		assertEquals(14, read.getBusinessTime().length());
	}

	@Test
	void readerWithPublicKeysOnlyReadsIssuedCodes() throws Exception {
		byte[] qrImageData = Base64.decodeBase64(security.encryptQrData(ride("01"), security.getPrivateKey()));
		QrCodeDataSecurityDecrypt reader = new QrCodeDataSecurityDecrypt(publicKeys);
		// The header byte 0x31 reads as runModel 3 and keyVersion 01.
		assertEquals(List.of("3", "01"), reader.getModelAndVersion(qrImageData));
		assertRide(reader.decryptQrData(qrImageData, reader.getPublicKey()));
		assertRide(reader.decryptQrData(qrImageData, reader.getPublicKey().get("01")));
	}

	@Test
	void keyMapKeyedWithoutLeadingZeroServesVersion01() throws Exception {
		// Keys stored under 1 rather than 01 must still serve version 01.
		QrCodeDataSecurity unpadded = new QrCodeDataSecurity();
		unpadded.setPrivateKey(new HashMap<>(Map.of("1", security.getPrivateKey().get("01"))));
		unpadded.setPublicKey(new HashMap<>(Map.of("1", security.getPublicKey().get("01"))));
		byte[] qrImageData = Base64.decodeBase64(unpadded.encryptQrData(ride("01"), unpadded.getPrivateKey()));
		assertRide(unpadded.decryptQrData(qrImageData, unpadded.getPublicKey()));
	}

	@Test
	void versionWithoutKeyIsRefused() throws Exception {
		// Version 02 has no private key, so issuing fails.
		assertCode("KYS007", () -> security.encryptQrData(ride("02"), security.getPrivateKey()));
		byte[] qrImageData = Base64.decodeBase64(security.encryptQrData(ride("01"), security.getPrivateKey()));
		// Header 0x32 claims version 02, which has no public key in either class.
		qrImageData[0] = 0x32;
		assertCode("KYS002", () -> security.decryptQrData(qrImageData, security.getPublicKey()));
		QrCodeDataSecurityDecrypt reader = new QrCodeDataSecurityDecrypt(publicKeys);
		assertCode("KYS002", () -> reader.decryptQrData(qrImageData, reader.getPublicKey()));
	}

	@Test
	void lengthThatDoesNotFitIsRefused() throws Exception {
		byte[] qrImageData = Base64.decodeBase64(security.encryptQrData(ride("01"), security.getPrivateKey()));
		// Dropping one byte leaves 255 bytes after the header, not a multiple of 16; a lone header
		// byte fails too.
		byte[] cut = Arrays.copyOf(qrImageData, qrImageData.length - 1);
		assertCode("KYS003", () -> security.decryptQrData(cut, security.getPublicKey()));
		assertCode("KYS003", () -> security.decryptQrData(new byte[] { 0x31 }, security.getPublicKey()));
		QrCodeDataSecurityDecrypt reader = new QrCodeDataSecurityDecrypt(publicKeys);
		assertCode("KYS003", () -> reader.decryptQrData(cut, reader.getPublicKey()));
	}

	@Test
	void changedCiphertextIsRefused() throws Exception {
		byte[] qrImageData = Base64.decodeBase64(security.encryptQrData(ride("01"), security.getPrivateKey()));
		// Flipping one bit of the ciphertext must make decryption fail.
		qrImageData[100] ^= 1;
		assertCode("KYS004", () -> security.decryptQrData(qrImageData, security.getPublicKey()));
		QrCodeDataSecurityDecrypt reader = new QrCodeDataSecurityDecrypt(publicKeys);
		assertCode("KYS004", () -> reader.decryptQrData(qrImageData, reader.getPublicKey()));
	}

	@Test
	void fieldsThatDoNotFitAreRefused() {
		// runModel 16 does not fit four bits; a null keyVersion, a 13-digit businessTime and
		// travelTime 100000 each fail checkLength too.
		QrCodeDataLocal runModel = ride("01");
		runModel.setRunModel("16");
		QrCodeDataLocal noVersion = ride(null);
		QrCodeDataLocal businessTime = ride("01");
		businessTime.setBusinessTime("2026121810300");
		QrCodeDataLocal travelTime = ride("01");
		travelTime.setTravelTime("100000");
		for (QrCodeDataLocal data : List.of(runModel, noVersion, businessTime, travelTime)) {
			assertCode("KYS006", () -> security.encryptQrData(data, security.getPrivateKey()));
		}
	}
}
