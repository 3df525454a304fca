/*
 * Carries the five text fields of a ride QR code. QrDataUtil joins them with commas for the text
 * form; through the QrCodeDataLocal subclass it packs them into a header byte and a 24-byte body.
 * All fields are strings, so QrDataUtil.checkLength enforces their ranges.
 */
package com.beldenia.redline.qrcodedata;

/**
 * Ride QR code data, text form.
 */
public class QrCodeData {

	/** One digit. */
	private String runModel;

	/** Two digits, e.g. 01. */
	private String keyVersion;

	/** yyyyMMddHHmmss. */
	private String businessTime;

	/** Minutes the code stays valid. */
	private String expirationTime;

	/** Minutes allowed for the ride. */
	private String travelTime;

	public String getRunModel() {
		return runModel;
	}

	public void setRunModel(String runModel) {
		this.runModel = runModel;
	}

	public String getKeyVersion() {
		return keyVersion;
	}

	public void setKeyVersion(String keyVersion) {
		this.keyVersion = keyVersion;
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

	public String getTravelTime() {
		return travelTime;
	}

	public void setTravelTime(String travelTime) {
		this.travelTime = travelTime;
	}

	@Override
	public String toString() {
		// Uses the runtime class name, so a QrCodeDataLocal prints as QrCodeDataLocal; the tests
		// compare rides by this string.
		return getClass().getSimpleName() + " [runModel=" + runModel + ", keyVersion=" + keyVersion + ", businessTime="
				+ businessTime + ", expirationTime=" + expirationTime + ", travelTime=" + travelTime + "]";
	}
}
