/*
 * Checks key generation sizes, AES text round trips, the twenty-character limit of securityCertif,
 * and RSA round trips that encrypt with the private key and decrypt with the public one. Each
 * round trip passes the key once as a Base64 string and once as a file, so both overloads must
 * read the same key.
 */
package com.beldenia.redline.keymanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.beldenia.redline.basecode.Base64;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeySecurityTest {

	/**
	 * JUnit injects a fresh temporary directory into this field for each test.
	 */
	@TempDir
	Path dir;

	/**
	 * The key is written with a trailing newline, so the file-reading overloads must cope with a
	 * line ending after the key.
	 */
	private File keyFile(String key) throws Exception {
		return Files.writeString(dir.resolve("key" + key.hashCode()), key + "\n").toFile();
	}

	@Test
	void makesKeysOfTheirSizes() throws Exception {
		// Decoded lengths are 16 bytes for the symmetric key and 32 for the secure key.
		assertEquals(16, Base64.decodeBase64(KeySecurity.generateSymmetricKey()).length);
		assertEquals(32, Base64.decodeBase64(KeySecurity.generateSecureKey()).length);
		// The seeded overload is deterministic, so the same seed gives the same key.
		assertEquals(KeySecurity.generateSymmetricKey("gate 7"), KeySecurity.generateSymmetricKey("gate 7"));
		assertEquals(16, Base64.decodeBase64(KeySecurity.generateSymmetricKey("gate 7")).length);
		Map<String, String> rsa = KeySecurity.getAsymmetricKeys();
		RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(rsa.get("publicKey"))));
		// The RSA modulus must be 2048 bits, and the private key only has to parse as PKCS#8.
		assertEquals(2048, publicKey.getModulus().bitLength());
		KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(rsa.get("privateKey"))));
		Map<String, String> ec = KeySecurity.getAsymmetricKeysEC();
		// The EC pair is only checked to parse as X.509 and PKCS#8, not used to encrypt.
		KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(ec.get("publicKey"))));
		KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(ec.get("privateKey"))));
	}

	@Test
	void aesTextRoundTripsWithKeyStringOrFile() throws Exception {
		String key = KeySecurity.generateSymmetricKey();
		File file = keyFile(key);
		assertEquals("ride 42", KeySecurity.decryptSymmetirKey(KeySecurity.encryptSymmetirKey("ride 42", key), file));
		assertEquals("ride 42", KeySecurity.decryptSymmetirKey(KeySecurity.encryptSymmetirKey("ride 42", file), key));
	}

	@Test
	void aesTextFailsWithAnotherKey() throws Exception {
		String cipherText = KeySecurity.encryptSymmetirKey("ride 42", KeySecurity.generateSymmetricKey());
		String result;
		// A wrong AES key usually fails the padding check and throws. If the padding happens to
		// look valid, the output must still differ from the plain text, so both outcomes pass.
		try {
			result = KeySecurity.decryptSymmetirKey(cipherText, KeySecurity.generateSymmetricKey());
		} catch (BadPaddingException e) {
			result = null;
		}
		assertNotEquals("ride 42", result);
	}

	@Test
	void securityCertifTakesTwentyCharactersAtMost() throws Exception {
		String key = KeySecurity.generateSymmetricKey();
		File file = keyFile(key);
		String twenty = "12345678901234567890";
		// Exactly twenty characters is accepted and decrypts back with the same key.
		assertEquals(twenty, KeySecurity.decryptSymmetirKey(KeySecurity.securityCertif(twenty, file), key));
		// Twenty-one characters, or empty input, give an empty string instead of an exception.
		assertEquals("", KeySecurity.securityCertif(twenty + "1", file));
		assertEquals("", KeySecurity.securityCertif("", file));
	}

	@Test
	void rsaTextRoundTripsWithKeyStringOrFile() throws Exception {
		Map<String, String> keys = KeySecurity.getAsymmetricKeys();
		File privateKey = keyFile(keys.get("privateKey"));
		File publicKey = keyFile(keys.get("publicKey"));
		assertEquals("ride 42", KeySecurity.decryptByPubKey(KeySecurity.encryptByPriKey("ride 42", privateKey), keys.get("publicKey")));
		assertEquals("ride 42", KeySecurity.decryptByPubKey(KeySecurity.encryptByPriKey("ride 42", keys.get("privateKey")), publicKey));
		String other = KeySecurity.getAsymmetricKeys().get("publicKey");
		// Decrypting with the public key of another pair must throw.
		assertThrows(Exception.class, () -> KeySecurity.decryptByPubKey(KeySecurity.encryptByPriKey("ride 42", privateKey), other));
	}
}
