package com.beldenia.redline.qrcodedata;

/**
 * Ride QR code data, binary form: a header byte (runModel, keyVersion) and the encrypted
 * businessTime, expirationTime and travelTime.
 */
public class QrCodeDataLocal extends QrCodeData {
}
