/*
 * Fixed catalogue of key-management error codes, each giving the same failure in Chinese, English,
 * Hebrew and Arabic. KmsException can be built from a constant and copies every field. The fields
 * are set once in the constructor and have no setters, so each constant's text is fixed.
 */
package com.beldenia.redline.exception;

public enum KmsExceptionMessage {
	
	
	KYS001("", "", "", "", ""),
	
	/**
	 * The decrypt-side key and length failures (KYS002, KYS003) are matched by encrypt-side
	 * entries KYS007 and KYS006.
	 */
	KYS002(
			"KYS002", 
			"当前的解密密钥丢失或者已经过期。", 
			"The current system decrypts the QR code decryption key does not exist or has expired.",
			"המערכת הנוכחית מפענחת את מפתח פענוח קוד ה- QR אינו קיים או פג תוקפו.",
			"يقوم النظام الحالي بفك تشفير مفتاح فك تشفير رمز الاستجابة السريعة غير موجود أو انتهت صلاحيته."),

	KYS003(
			"KYS003", 
			"解密二维码原数据长度不符，非正常的AFC乘车二维码。", 
			"QR code length does not match, abnormal paper ticket QR code.",
			"אורך קוד QR אינו תואם, קוד QR של כרטיס נייר לא תקין",
			"طول رمز الاستجابة السريعة غير متطابق ، رمز الاستجابة السريعة غير طبيعي للتذكرة الورقية"),
	
	KYS004(
			"KYS004",
			"解密出错。", 
			"Data decrypting error.",
			"שגיאת פענוח נתונים",
			"خطأ في فك تشفير البيانات"),
	
	KYS005(
			"KYS005",
			"加密出错。", 
			"Data encryption error.",
			"שגיאת הצפנת נתונים",
			"خطأ في تشفير البيانات"),
	
	KYS006(
			"KYS006",
			"加密二维码原数据长度不符，非正常的AFC乘车二维码。", 
			"The original data length of the encrypted QR code does not match, abnormal AFC ride QR code.",
			"אורך הנתונים המקורי של קוד ה- QR המוצפן אינו תואם, קוד QR של נסיעה ב- AFC אינו תקין",
			"لا يتطابق طول البيانات الأصلية لرمز الاستجابة السريعة المشفر مع رمز الاستجابة السريعة غير الطبيعي لركوب AFC"),
	
	KYS007(
			"KYS007",
			"当前的加密密钥丢失或者已经过期。", 
			"The current encryption key is missing or has expired.",
			"מפתח ההצפנה הנוכחי חסר או שפג תוקפו.",
			"مفتاح التشفير الحالي مفقود أو انتهت صلاحيته."),
	
	/**
	 * The code string is stored explicitly and does not follow ordinal(): KYS020 has ordinal 7,
	 * right after KYS007.
	 */
	KYS020(
			"KYS020",
			"验证不通过，非法数据",
			"Failed to pass the signature verification, illegal data.",
			"לא הצליח לעבור את אימות החתימה, נתונים לא חוקיים",
			"فشل في اجتياز التحقق من صحة التوقيع ، بيانات غير قانونية");
	
	private String code;

	private String messageCn;

	private String messageEn;

	private String messageHe;

	private String messageAr;

	/**
	 * Arguments go in the order code, Chinese, English, Hebrew, Arabic. Each literal above follows
	 * this order, so swapping two arguments would attach text to the wrong language without any
	 * error.
	 */
	KmsExceptionMessage(String code, String messageCn, String messageEn, String messageHe, String messageAr) {
		this.code = code;
		this.messageCn = messageCn;
		this.messageEn = messageEn;
		this.messageHe = messageHe;
		this.messageAr = messageAr;
	}

	public String getCode() {
		return code;
	}

	public String getMessageCn() {
		return messageCn;
	}

	public String getMessageEn() {
		return messageEn;
	}

	public String getMessageHe() {
		return messageHe;
	}

	public String getMessageAr() {
		return messageAr;
	}
}
