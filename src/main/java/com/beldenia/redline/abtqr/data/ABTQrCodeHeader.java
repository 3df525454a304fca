/*
 * Holds the two four-digit ABT header fields, which QrDataUtil joins into an 8-character header
 * and slices back out at offsets 0 to 4 and 4 to 8.
 */
package com.beldenia.redline.abtqr.data;

/**
 * ABT QR code header: runModel (4 digits) and publicKeyVersion (4 digits).
 */
public class ABTQrCodeHeader {

	private String runModel;

	private String publicKeyVersion;

	public String getRunModel() {
		return runModel;
	}

	public void setRunModel(String runModel) {
		this.runModel = runModel;
	}

	public String getPublicKeyVersion() {
		return publicKeyVersion;
	}

	public void setPublicKeyVersion(String publicKeyVersion) {
		this.publicKeyVersion = publicKeyVersion;
	}
}
