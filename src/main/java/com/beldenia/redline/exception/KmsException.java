/*
 * Checked exception that carries an error code plus message text in Chinese, English, Hebrew and
 * Arabic. The constructor that takes a KmsExceptionMessage copies all five fields. Every other
 * constructor takes the code with Arabic, English and Hebrew text and leaves messageCN null. Those
 * constructors pass only the plain message, cause or stack-trace options on to Exception.
 */
package com.beldenia.redline.exception;

public class KmsException extends Exception {

	private String code;

	/**
	 * Set only by the enum-based constructor or by setMessageCN, and null otherwise.
	 */
	private String messageCN;

	private String messageEn;

	private String messageHe;

	private String messageAr;

	/**
	 * Nothing is passed to super, so getMessage() returns null and the text is available only
	 * through the getters. The parameter order is Arabic, English, Hebrew, which differs from the
	 * enum's Chinese, English, Hebrew, Arabic order.
	 */
	public KmsException(String code, String messageAr, String messageEn, String messageHe) {
		this.code = code;
		this.messageAr = messageAr;
		this.messageEn = messageEn;
		this.messageHe = messageHe;
	}

	/**
	 * Dereferences exceptionMessage at once, so a null argument throws NullPointerException.
	 * getMessage() stays null here as well.
	 */
	public KmsException(KmsExceptionMessage exceptionMessage) {
		this.code = exceptionMessage.getCode();
		this.messageCN = exceptionMessage.getMessageCn();
		this.messageAr = exceptionMessage.getMessageAr();
		this.messageEn = exceptionMessage.getMessageEn();
		this.messageHe = exceptionMessage.getMessageHe();
	}

	public KmsException(String message, String code, String messageAr, String messageEn, String messageHe) {
		super(message);
		this.code = code;
		this.messageAr = messageAr;
		this.messageEn = messageEn;
		this.messageHe = messageHe;
	}

	public KmsException(String message, Throwable cause, String code, String messageAr, String messageEn,
			String messageHe) {
		super(message, cause);
		this.code = code;
		this.messageAr = messageAr;
		this.messageEn = messageEn;
		this.messageHe = messageHe;
	}

	public KmsException(Throwable cause, String code, String messageAr, String messageEn, String messageHe) {
		super(cause);
		this.code = code;
		this.messageAr = messageAr;
		this.messageEn = messageEn;
		this.messageHe = messageHe;
	}

	/**
	 * Exposes Exception's suppression and writable-stack-trace flags together with the code and
	 * the three localized messages.
	 */
	public KmsException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace,
			String code, String messageAr, String messageEn, String messageHe) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.code = code;
		this.messageAr = messageAr;
		this.messageEn = messageEn;
		this.messageHe = messageHe;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessageAr() {
		return messageAr;
	}

	public void setMessageAr(String messageAr) {
		this.messageAr = messageAr;
	}

	public String getMessageEn() {
		return messageEn;
	}

	public void setMessageEn(String messageEn) {
		this.messageEn = messageEn;
	}

	public String getMessageHe() {
		return messageHe;
	}

	public void setMessageHe(String messageHe) {
		this.messageHe = messageHe;
	}

	public String getMessageCN() {
		return messageCN;
	}

	public void setMessageCN(String messageCN) {
		this.messageCN = messageCN;
	}

}
