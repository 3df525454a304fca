/*
 * Holds an ABT QR code's body fields on top of the header's runModel and publicKeyVersion, plus
 * the full code text and its signature part. QrDataUtil.validateABTQRCode pads and checks the body
 * fields in place, abtQRCodeBodyToString joins them, and toABTQrCodeBodyData slices them back out,
 * so the widths are kept there and not by these setters.
 */
package com.beldenia.redline.abtqr.data;

/**
 * ABT QR code data: the header and the body, accountId (48) + businessTime (14) + expirationTime
 * (14), both times yyyyMMddHHmmss.
 */
public class ABTQrCodeData extends ABTQrCodeHeader {

	/**
	 * Left-padded with zeros to 48 characters by validateABTQRCode; longer values are refused
	 * there with KYS006.
	 */
	private String accountId;

	/**
	 * Fourteen digits, yyyyMMddHHmmss; a blank value becomes the current time when validated.
	 */
	private String businessTime;

	/**
	 * An absolute time in the same 14-digit form, unlike the minute count in QrCodeData.
	 */
	private String expirationTime;

	/** The whole code, signature included. */
	private String passengerReference;

	/** The Base64 signature. */
	private String signData;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getBusinessTime() {
		return businessTime;
	}

	public void setBusinessTime(String businessTime) {
		this.businessTime = businessTime;
	}

	public String getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

	public String getPassengerReference() {
		return passengerReference;
	}

	public void setPassengerReference(String passengerReference) {
		this.passengerReference = passengerReference;
	}

	public String getSignData() {
		return signData;
	}

	public void setSignData(String signData) {
		this.signData = signData;
	}

	@Override
	public String toString() {
		// Reads the header fields through the getters because they are private to ABTQrCodeHeader.
		return "ABTQrCodeData [runModel=" + getRunModel() + ", publicKeyVersion=" + getPublicKeyVersion()
				+ ", accountId=" + accountId + ", businessTime=" + businessTime + ", expirationTime=" + expirationTime
				+ ", passengerReference=" + passengerReference + ", signData=" + signData + "]";
	}
}
