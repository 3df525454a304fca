/*
 * Tests that a device holding only the key from getDeceKey, derived from a major key and a device
 * id, gets the same securityData result as a service holding the major key and that id. The match
 * must fail for another id or another major key. The tests also fix the accepted data length and
 * check that the key-file overloads return Base64 of 16 bytes.
 */
package com.beldenia.redline.equipmentsecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.beldenia.redline.basecode.Base64;
import com.beldenia.redline.keymanagement.KeySecurity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceSecurityTest {

	private static final String MAJOR_KEY = "major key of the centre";

	@Test
	void deviceAndServiceAgreeForTheSameDeviceOnly() {
		// Device side: securityData gets only the derived key, not the major key or the id.
		String deviceKey = DeviceSecurity.getDeceKey(MAJOR_KEY, "GATE-0001");
		String onDevice = DeviceSecurity.securityData("20261218", deviceKey);
		assertEquals(onDevice, DeviceSecurity.securityData("20261218", "GATE-0001", MAJOR_KEY));
		// Changing the device id or the major key must change the result, so both feed the
		// derivation.
		assertNotEquals(onDevice, DeviceSecurity.securityData("20261218", "GATE-0002", MAJOR_KEY));
		assertNotEquals(onDevice, DeviceSecurity.securityData("20261218", "GATE-0001", "another major key"));
	}

	@Test
	void dataMustBeOneToEightCharacters() {
		String deviceKey = DeviceSecurity.getDeceKey(MAJOR_KEY, "GATE-0001");
		// Nine characters is one past the limit, and both overloads return null rather than
		// throwing.
		assertNull(DeviceSecurity.securityData("123456789", deviceKey));
		assertNull(DeviceSecurity.securityData("123456789", "GATE-0001", MAJOR_KEY));
		// Empty data is rejected too, so the accepted range is one to eight characters.
		assertNull(DeviceSecurity.securityData("", deviceKey));
		assertEquals(DeviceSecurity.securityData("12345678", deviceKey),
				DeviceSecurity.securityData("12345678", "GATE-0001", MAJOR_KEY));
	}

	@Test
	void keyFileOverloadsGiveBase64(@TempDir Path dir) throws Exception {
		// The major key is freshly generated for each run, so only the lengths and the equality of
		// results are checked.
		File majorKey = Files.writeString(dir.resolve("major.key"), KeySecurity.generateSymmetricKey()).toFile();
		assertEquals(16, Base64.decodeBase64(DeviceSecurity.getDeceKey(majorKey, "GATE-0001")).length);
		assertEquals(16, Base64.decodeBase64(DeviceSecurity.securityData("12345678", "GATE-0001", majorKey)).length);
		assertEquals(16, Base64.decodeBase64(DeviceSecurity.securityData("12345678", majorKey)).length);
		assertNull(DeviceSecurity.securityData("123456789", majorKey));
		// The device-key file, made by dispersionSecurKey from the major key file, must give the
		// same result as the overload taking the id and the major key file.
		File deviceKey = Files.writeString(dir.resolve("device.key"), KeySecurity.dispersionSecurKey("GATE-0001", majorKey)).toFile();
		assertEquals(DeviceSecurity.securityData("12345678", deviceKey),
				DeviceSecurity.securityData("12345678", "GATE-0001", majorKey));
	}
}
