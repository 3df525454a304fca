/*
 * Converts ride and ABT QR data between objects and their layouts. The text ride form is five
 * comma-separated fields. The binary form is one header byte with runModel and keyVersion in its
 * two nibbles, followed by a 24-character ASCII body; the encrypted body must come back as whole
 * 16-byte blocks. The packing methods parse fields without checking them, so they rely on
 * validateObject and checkLength having run first. The ABT form is fixed-width text:
 * validateABTQRCode pads the fields in place, the 76-character body and 8-character header are
 * built by concatenation, and they are read back by substring offsets.
 */
package com.beldenia.redline.kmsutils;

import com.beldenia.redline.abtqr.data.ABTQrCodeData;
import com.beldenia.redline.abtqr.data.ABTQrCodeHeader;
import com.beldenia.redline.exception.KmsException;
import com.beldenia.redline.exception.KmsExceptionMessage;
import com.beldenia.redline.qrcodedata.QrCodeData;
import com.beldenia.redline.qrcodedata.QrCodeDataLocal;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Layouts of the ride QR codes (text and binary) and of the ABT QR code.
 */
public class QrDataUtil {

	/**
	 * Shared by every time field here; DateTimeFormatter is immutable, so one static instance can
	 * be used from any thread.
	 */
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/**
	 * Exactly fourteen digits; it checks the shape only, not that the date exists.
	 */
	private static final String TIME_PATTERN = "\\d{14}";

	/**
	 * runModel,keyVersion,businessTime,expirationTime,travelTime; a null field is empty.
	 */
	static public String toString(QrCodeData qrCodeData) {
		// A null object gives an empty string rather than a line of empty fields.
		if (qrCodeData == null) {
			return "";
		}
		// Example: 1, 01, 20261218233000, 45, 120 gives 1,01,20261218233000,45,120. Fields must
		// not contain commas, because toObject splits on them.
		return String.join(",", Objects.toString(qrCodeData.getRunModel(), ""),
				Objects.toString(qrCodeData.getKeyVersion(), ""), Objects.toString(qrCodeData.getBusinessTime(), ""),
				Objects.toString(qrCodeData.getExpirationTime(), ""), Objects.toString(qrCodeData.getTravelTime(), ""));
	}

	static public QrCodeData toObject(String sourceText) {
		// Limit -1 keeps trailing empty fields, so an empty travelTime still yields five entries;
		// fewer than five fields throws ArrayIndexOutOfBoundsException.
		String[] fields = sourceText.split(",", -1);
		QrCodeData qrCodeData = new QrCodeData();
		qrCodeData.setRunModel(fields[0]);
		qrCodeData.setKeyVersion(fields[1]);
		qrCodeData.setBusinessTime(fields[2]);
		qrCodeData.setExpirationTime(fields[3]);
		qrCodeData.setTravelTime(fields[4]);
		return qrCodeData;
	}

	/**
	 * businessTime plus expirationTime plus travelTime minutes, as yyyyMMddHHmmss.
	 */
	static public String getExpiredTime(String businessTime, String expirationTime, String travelTime) {
		// Both durations are minutes: 20261218233000 with 45 and 120 adds 165 minutes and gives
		// 20261219021500, crossing midnight. A non-numeric duration throws NumberFormatException.
		return LocalDateTime.parse(businessTime, TIME_FORMAT)
				.plusMinutes(Long.parseLong(expirationTime) + Long.parseLong(travelTime)).format(TIME_FORMAT);
	}

	/**
	 * Fills the defaults: runModel, expirationTime and travelTime 0, businessTime now.
	 */
	static public QrCodeDataLocal validateObject(QrCodeDataLocal qrCodeDataLocal) {
		// A null argument yields a new object, so callers must use the return value.
		if (qrCodeDataLocal == null) {
			qrCodeDataLocal = new QrCodeDataLocal();
		}
		// keyVersion gets no default; a blank one is left for checkLength to refuse.
		if (StringUtils.isBlank(qrCodeDataLocal.getRunModel())) {
			qrCodeDataLocal.setRunModel("0");
		}
		if (StringUtils.isBlank(qrCodeDataLocal.getBusinessTime())) {
			// The current local time in the default time zone.
			qrCodeDataLocal.setBusinessTime(LocalDateTime.now().format(TIME_FORMAT));
		}
		if (StringUtils.isBlank(qrCodeDataLocal.getExpirationTime())) {
			qrCodeDataLocal.setExpirationTime("0");
		}
		if (StringUtils.isBlank(qrCodeDataLocal.getTravelTime())) {
			qrCodeDataLocal.setTravelTime("0");
		}
		return qrCodeDataLocal;
	}

	/**
	 * runModel and keyVersion must fit four bits each (0 to 15) because they share the header
	 * byte; the two durations must fit the five digits each has in the body.
	 */
	static public boolean checkLength(QrCodeDataLocal qrCodeDataLocal) {
		// A null businessTime throws NullPointerException here instead of returning false, so
		// validateObject must run first.
		return isNumber(qrCodeDataLocal.getRunModel(), 15) && isNumber(qrCodeDataLocal.getKeyVersion(), 15)
				&& qrCodeDataLocal.getBusinessTime().matches(TIME_PATTERN)
				&& isNumber(qrCodeDataLocal.getExpirationTime(), 99999)
				&& isNumber(qrCodeDataLocal.getTravelTime(), 99999);
	}

	private static boolean isNumber(String value, int max) {
		// Capping at nine digits keeps parseInt within int range, so 9999999999 returns false
		// instead of throwing; leading zeros pass, so 01 counts as 1.
		return value != null && value.matches("\\d{1,9}") && Integer.parseInt(value) <= max;
	}

	/**
	 * The header byte: runModel in the high four bits, keyVersion in the low four.
	 */
	static public byte getQrCodeModelAndKeyVersion(QrCodeDataLocal qrCodeDataLocal) {
		// Example: runModel 3 and keyVersion 01 give 3 << 4 | 1 = 0x31. A value over 15 would
		// spill into the other nibble, which checkLength prevents.
		return (byte) (Integer.parseInt(qrCodeDataLocal.getRunModel()) << 4
				| Integer.parseInt(qrCodeDataLocal.getKeyVersion()));
	}

	/**
	 * The 24-byte body: businessTime (14), expirationTime (5), travelTime (5).
	 */
	static public byte[] getEncryptedData(QrCodeDataLocal qrCodeDataLocal) {
		// Example: 20261218103000, 15 and 99999 give 20261218103000 + 00015 + 99999, 24 ASCII
		// bytes; %05d only pads, so a value over 99999 would widen the body.
		return String.format("%s%05d%05d", qrCodeDataLocal.getBusinessTime(),
				Integer.parseInt(qrCodeDataLocal.getExpirationTime()), Integer.parseInt(qrCodeDataLocal.getTravelTime()))
				.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * The result is one byte longer than the ciphertext, with the header byte first.
	 */
	static public byte[] componentQrCodeData(byte[] ciphertext, byte versionAndModel) {
		byte[] qrImageData = new byte[ciphertext.length + 1];
		qrImageData[0] = versionAndModel;
		System.arraycopy(ciphertext, 0, qrImageData, 1, ciphertext.length);
		return qrImageData;
	}

	/**
	 * The header byte and a ciphertext of whole 16-byte blocks.
	 */
	static public boolean checkLength(byte[] qrImageData) {
		// Example: 257 bytes pass, since 256 is 16 blocks of 16; 256 bytes or a lone header byte
		// fail.
		return qrImageData.length > 1 && (qrImageData.length - 1) % 16 == 0;
	}

	static public byte[] getEncryptBytes(byte[] qrImageData) {
		// Everything after the header byte; callers check the length first.
		return Arrays.copyOfRange(qrImageData, 1, qrImageData.length);
	}

	/**
	 * runModel and keyVersion (two digits) from the header byte.
	 */
	static public List<String> getQrCodeModelAndKeyVersion(byte[] qrImageData) {
		// Masking after the shift undoes sign extension, so 0xF1 still gives 15. keyVersion is
		// padded to two digits but runModel is not: 0x31 gives 3 and 01.
		return Arrays.asList(String.valueOf((qrImageData[0] >> 4) & 0x0F), String.format("%02d", qrImageData[0] & 0x0F));
	}

	static public QrCodeDataLocal restoreObject(byte[] body) {
		// Reverses getEncryptedData; the body needs at least 24 ASCII bytes or substring throws.
		String bodyText = new String(body, StandardCharsets.US_ASCII);
		QrCodeDataLocal qrCodeDataLocal = new QrCodeDataLocal();
		qrCodeDataLocal.setBusinessTime(bodyText.substring(0, 14));
		// Parsing and printing drops the zero padding, so 00015 reads back as 15; runModel and
		// keyVersion are not set here, as they come from the header byte.
		qrCodeDataLocal.setExpirationTime(String.valueOf(Integer.parseInt(bodyText.substring(14, 19))));
		qrCodeDataLocal.setTravelTime(String.valueOf(Integer.parseInt(bodyText.substring(19, 24))));
		return qrCodeDataLocal;
	}

	/**
	 * Pads runModel (blank: 0000), publicKeyVersion and accountId with leading zeros and sets a blank
	 * businessTime to now; data that does not fit the layout gives KYS006.
	 */
	static public ABTQrCodeData validateABTQRCode(ABTQrCodeData abtQrCodeData) throws KmsException {
		// runModel may be null because it is padded to 0000; the other three fields are required,
		// and an empty string counts as missing.
		if (abtQrCodeData == null || StringUtils.isBlank(abtQrCodeData.getPublicKeyVersion())
				|| StringUtils.isBlank(abtQrCodeData.getAccountId())
				|| StringUtils.isBlank(abtQrCodeData.getExpirationTime())) {
			throw new KmsException(KmsExceptionMessage.KYS006);
		}
		// Changes the passed object in place; a null runModel becomes 0000.
		abtQrCodeData.setRunModel(leftPad(Objects.toString(abtQrCodeData.getRunModel(), ""), 4));
		abtQrCodeData.setPublicKeyVersion(leftPad(abtQrCodeData.getPublicKeyVersion(), 4));
		// Example: ACCOUNT-42 becomes 38 zeros followed by ACCOUNT-42.
		abtQrCodeData.setAccountId(leftPad(abtQrCodeData.getAccountId(), 48));
		if (StringUtils.isBlank(abtQrCodeData.getBusinessTime())) {
			abtQrCodeData.setBusinessTime(LocalDateTime.now().format(TIME_FORMAT));
		}
		// Checked after the default is filled; expirationTime gets no default, so it must already
		// be 14 digits, and 202612181130 is refused.
		if (!abtQrCodeData.getBusinessTime().matches(TIME_PATTERN)
				|| !abtQrCodeData.getExpirationTime().matches(TIME_PATTERN)) {
			throw new KmsException(KmsExceptionMessage.KYS006);
		}
		return abtQrCodeData;
	}

	private static String leftPad(String value, int width) throws KmsException {
		// A value wider than its field cannot be padded and is refused, e.g. a 49-character
		// accountId or publicKeyVersion 00001.
		if (value.length() > width) {
			throw new KmsException(KmsExceptionMessage.KYS006);
		}
		return "0".repeat(width - value.length()) + value;
	}

	/**
	 * accountId (48) + businessTime (14) + expirationTime (14).
	 */
	static public String abtQRCodeBodyToString(ABTQrCodeData abtQrCodeData) {
		// 48 + 14 + 14 = 76 characters once validated; there are no separators, so readers depend
		// on the fixed widths.
		return abtQrCodeData.getAccountId() + abtQrCodeData.getBusinessTime() + abtQrCodeData.getExpirationTime();
	}

	/**
	 * runModel (4) + publicKeyVersion (4).
	 */
	static public String abtQRCodeHeaderToString(ABTQrCodeData abtQrCodeData) {
		return abtQrCodeData.getRunModel() + abtQrCodeData.getPublicKeyVersion();
	}

	static public ABTQrCodeHeader getABTQrCodeModelAndKeyVersion(String headerData) {
		ABTQrCodeHeader abtQrCodeHeader = new ABTQrCodeHeader();
		// Needs at least 8 characters; 00000001 gives runModel 0000 and publicKeyVersion 0001.
		abtQrCodeHeader.setRunModel(headerData.substring(0, 4));
		abtQrCodeHeader.setPublicKeyVersion(headerData.substring(4, 8));
		return abtQrCodeHeader;
	}

	/**
	 * The fields of body (76) + header (8).
	 */
	static public ABTQrCodeData toABTQrCodeBodyData(String bodyHeaderData) {
		ABTQrCodeData abtQrCodeData = new ABTQrCodeData();
		// Expects the body followed by the header, 84 characters in all; shorter text throws
		// StringIndexOutOfBoundsException.
		abtQrCodeData.setAccountId(bodyHeaderData.substring(0, 48));
		abtQrCodeData.setBusinessTime(bodyHeaderData.substring(48, 62));
		abtQrCodeData.setExpirationTime(bodyHeaderData.substring(62, 76));
		abtQrCodeData.setRunModel(bodyHeaderData.substring(76, 80));
		abtQrCodeData.setPublicKeyVersion(bodyHeaderData.substring(80, 84));
		return abtQrCodeData;
	}
}
