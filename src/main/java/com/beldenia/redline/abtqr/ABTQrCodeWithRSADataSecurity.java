/*
 * Builds and parses a QR payload that may be signed and encrypted with RSA. encryptQrData
 * validates the data and renders its body as a digit string. It appends either a decimal
 * SHA1withRSA signature or an 18-digit filler, turns the digits into BigInteger bytes, optionally
 * encrypts them with the Cipher cached for the key version, combines them with the version/model
 * bytes and Base64-encodes the result. doParseABTQrCode reverses this, using the 8-byte header to
 * choose the key version and splitting the recovered digits into a 75-digit body and a signature.
 * Key strings and ready-built Ciphers live in four version-keyed maps, and the isEncrypt/isSign
 * flags must match on the encoding and parsing sides.
 */
package com.beldenia.redline.abtqr;

import com.beldenia.redline.abtqr.data.ABTQrCodeData;
import com.beldenia.redline.abtqr.data.ABTQrCodeHeader;
import com.beldenia.redline.basecode.Base64;
import com.beldenia.redline.exception.KmsException;
import com.beldenia.redline.exception.KmsExceptionMessage;
import com.beldenia.redline.kmsmodule.AbstractKey;
import com.beldenia.redline.kmsutils.QrDataUtil;
import com.beldenia.redline.kmsutils.StringUtils;
import com.beldenia.redline.logger.Logger;
import com.beldenia.redline.logger.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

/**
 * ABT条码RSA安全管理
 */
class ABTQrCodeWithRSADataSecurity extends AbstractKey {

	private static Logger log = LoggerFactory.getLogger(ABTQrCodeWithRSADataSecurity.class);

	/**
	 * Plaintext chunk size in bytes used only by testEncrypt; each chunk becomes one separate RSA
	 * block.
	 */
	private static final int MAX_ENCRYPT_BLOCK = 117;
	/**
	 * Ciphertext chunk size in bytes used only by testDecrypt; 256 bytes is one block of a
	 * 2048-bit modulus, the size the generators here create.
	 */
	private static final int MAX_DECRYPT_BLOCK = 256;

	public static final String RSA = "RSA";
	public static final String SIGN_ALGORITHMS_SHA1WithRSA = "SHA1WithRSA";
	public static final String SIGN_ALGORITHMS_SHA256WithRSA = "SHA256WithRSA";

	/**
	 * The header occupies the first 8 bytes of the decoded payload, before any encrypted or
	 * numeric data.
	 */
	private static final int ABT_QRCODE_HEADER_LENGTH = 8;
	/**
	 * The body is the first 75 decimal digits after the payload bytes are turned back into a
	 * number; every later digit is signature.
	 */
	private static final int ABT_QRCODE_BODY_LENGTH = 75;
	/**
	 * Same width as the filler digit string written when signing is off.
	 */
	private static final int ABT_QRCODE_SIGN_LENGTH = 18;

	/**
	 * 管理密钥map (privateKey亦是加密)
	 */
	private HashMap<String, Cipher> privateKey = new HashMap<>();
	/**
	 * 公共区域密钥map (publicKey亦是解密)
	 */
	private HashMap<String, Cipher> publicKey = new HashMap<>();
	/**
	 * 管理密钥map 字符串 (privateKey亦是加密)
	 */
	private HashMap<String, String> privateKeyStrMap = new HashMap<>();
	/**
	 * 公共区域密钥map 字符串(publicKey亦是解密)
	 */
	private HashMap<String, String> publicKeyStrMap = new HashMap<>();

	/**
	 * RSA密钥长度
	 */
	public static final int KEY_SIZE_2048 = 2048;
	public static final int KEY_SIZE_1024 = 1024;
	public static final int KEY_SIZE_512 = 512;
	public static final int KEY_SIZE_96 = 96;
	public static final int KEY_SIZE_256 = 256;
	public static final int KEY_SIZE_128 = 128;

	/**
	 * 是否加密
	 */
	private boolean isEncrypt = false;
	/**
	 * 是否签名
	 */
	private boolean isSign = false;

	static {
		// Registers Bouncy Castle so the getInstance(RSA, "BC") calls below resolve; without it
		// they throw NoSuchProviderException, which getPrivateKey and getPublicKey only log.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * 生成密钥对
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public static KeyPair genKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {

		KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(RSA, "BC");

		// Each call produces a fresh 2048-bit pair; nothing is cached.
		keyPairGen.initialize(KEY_SIZE_2048, new SecureRandom());
		KeyPair keyPair = keyPairGen.generateKeyPair();

		return keyPair;
	}

	/**
	 * 验证签名
	 * 
	 * @param content
	 *            验证的内容字符串
	 * @param sign
	 *            需要验证的签名
	 * @param publicKey
	 *            验证签名用的公钥
	 * @return
	 * @throws Exception
	 */
	public static boolean verify(String content, String sign, String publicKey) throws Exception {

		// Checks a SHA1withRSA signature; pairs with sign(), which uses the same algorithm,
		// default-charset bytes and Base64 form.
		KeyFactory keyFactory = KeyFactory.getInstance(RSA);

		byte[] encodedKey = Base64.decodeBase64(publicKey);
		// A key string that Base64 cannot decode gives false rather than an exception.
		if (encodedKey == null) {
			return false;
		}

		PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));

		Signature signature = Signature.getInstance(SIGN_ALGORITHMS_SHA1WithRSA);

		signature.initVerify(pubKey);
		// getBytes() uses the platform default charset, so the signer and the verifier must share
		// it for non-ASCII content.
		signature.update(content.getBytes());

		boolean bverify = signature.verify(Base64.decodeBase64(sign));
		return bverify;
	}

	/**
	 * 获取密钥数组
	 * 
	 * @return
	 * @throws Exception
	 */
	public static Map<Integer, String> generatorKey() throws Exception {
		// 此类根据所提供的编码对象返回生成/抽取密钥对的密钥对生成器
		KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(RSA, "BC");

		keyPairGen.initialize(KEY_SIZE_2048, new SecureRandom());
		KeyPair keyPair = keyPairGen.generateKeyPair();

		// The returned map holds key 0 for the Base64 X.509 public key and key 1 for the Base64
		// PKCS#8 private key, the formats getPublicKey and getPrivateKey expect.
		RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
		RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
		String publicKeyString = new String(Base64.encodeBase64(publicKey.getEncoded()));
		String privateKeyString = new String(Base64.encodeBase64(privateKey.getEncoded()));
		Map<Integer, String> keyMap = new HashMap<Integer, String>();
		keyMap.put(0, publicKeyString);
		keyMap.put(1, privateKeyString);

		log.debug(String.format("publicKeyString base64=%s", publicKeyString));
		// Only the public key is written to the log.
		log.debug("privateKeyString generated");

		return keyMap;
	}

	public static Map<Integer, String> keyMap = new HashMap<Integer, String>();

	/**
	 * 
	 * @param decryptData
	 * @param privateKey
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private static String decrypt(String decryptData, String privateKey) throws Exception {

		byte[] inputByte = Base64.decodeBase64(decryptData.getBytes(StandardCharsets.UTF_8));
		byte[] decoded = Base64.decodeBase64(privateKey);

		// Parses a Base64 PKCS#8 private key and decrypts one RSA block of Base64 input with it.
		RSAPrivateKey priKey = (RSAPrivateKey) KeyFactory.getInstance(RSA)
				.generatePrivate(new PKCS8EncodedKeySpec(decoded));
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.DECRYPT_MODE, priKey);
		String decryptStr = new String(cipher.doFinal(inputByte));
		return decryptStr;
	}

	/**
	 * 
	 * @param decryptData
	 * @param cipher
	 * @return
	 * @throws Exception
	 */
	private static String decrypt(String decryptData, Cipher cipher) throws Exception {

		// The cipher must already be in DECRYPT_MODE, such as a value from the publicKey map; the
		// input is a single Base64 block.
		byte[] inputByte = Base64.decodeBase64(decryptData.getBytes(StandardCharsets.UTF_8));
		String decryptStr = new String(cipher.doFinal(inputByte));

		return decryptStr;
	}

	/**
	 * 
	 * @param privateKeys
	 *            key为qr密钥版本，value为privateKey
	 * @param publicKeys
	 *            key为qr密钥版本，value为publicKey
	 */
	public ABTQrCodeWithRSADataSecurity(HashMap<String, String> privateKeys, HashMap<String, String> publicKeys) {

		// For each version, the Base64 key is turned into a Cipher and the raw string is kept next
		// to it. This constructor leaves isEncrypt and isSign false, so payloads are neither
		// encrypted nor signature-checked.
		if (privateKeys != null) {

			for (String key : privateKeys.keySet()) {
				if (!privateKey.containsKey(key)) {
					privateKey.put(key, getPrivateKey(privateKeys.get(key)));
					privateKeyStrMap.put(key, privateKeys.get(key));
				}
			}

		}
		if (publicKeys != null) {
			for (String key : publicKeys.keySet()) {
				if (!publicKey.containsKey(key)) {
					publicKey.put(key, getPublicKey(publicKeys.get(key)));
					publicKeyStrMap.put(key, publicKeys.get(key));
				}
			}
		}
	}

	/**
	 * 
	 * @param privateKeys
	 *            key为qr密钥版本，value为privateKey
	 * @param publicKeys
	 *            key为qr密钥版本，value为publicKey
	 * @param isEncrypt
	 *            是否加密
	 * @param isSign
	 *            是否签名
	 */
	protected ABTQrCodeWithRSADataSecurity(HashMap<String, String> privateKeys, HashMap<String, String> publicKeys,
			boolean isEncrypt, boolean isSign) {
		if (privateKeys != null) {

			for (String key : privateKeys.keySet()) {
				if (!privateKey.containsKey(key)) {
					privateKey.put(key, getPrivateKey(privateKeys.get(key)));
					privateKeyStrMap.put(key, privateKeys.get(key));
				}
			}

		}
		if (publicKeys != null) {
			for (String key : publicKeys.keySet()) {
				if (!publicKey.containsKey(key)) {
					publicKey.put(key, getPublicKey(publicKeys.get(key)));
					publicKeyStrMap.put(key, publicKeys.get(key));
				}
			}
		}
		// Parsing decides whether to decrypt and verify from these flags, not from the payload, so
		// the encoder and parser must use the same values.
		this.isEncrypt = isEncrypt;
		this.isSign = isSign;
	}

	/**
	 * Starts with empty maps; keys must be added with addPrivateKey/addPublicKey before encoding
	 * or parsing, or both fail with KYS002.
	 */
	public ABTQrCodeWithRSADataSecurity() {

	}

	/**
	 * 添加私钥列表
	 * 
	 * @param privateKeys
	 *            private列表 key为密钥版本，value 为秘钥
	 * @return
	 */
	public boolean addPrivateKey(HashMap<String, String> privateKeys) {
		// A version already present is kept and never replaced. Returns true for any non-null map,
		// even if nothing was added, and false only for null.
		if (privateKeys != null) {

			for (String key : privateKeys.keySet()) {
				if (!privateKey.containsKey(key)) {
					privateKey.put(key, getPrivateKey(privateKeys.get(key)));
					privateKeyStrMap.put(key, privateKeys.get(key));
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * 添加公钥列表
	 * 
	 * @param publicKeys
	 *            public列表 key为密钥版本，value 为秘钥
	 * @return
	 */
	public boolean addPublicKey(HashMap<String, String> publicKeys) {
		// Unlike addPrivateKey, this overwrites an existing version in both public maps.
		if (publicKeys != null) {

			for (String key : publicKeys.keySet()) {
				publicKey.put(key, getPublicKey(publicKeys.get(key)));
				publicKeyStrMap.put(key, publicKeys.get(key));
			}

			return true;
		}
		return false;
	}

	/**
	 * 
	 * @param privateKey
	 * @return
	 */
	private static Cipher getPrivateKey(String privateKey) {

		// Turns a Base64 PKCS#8 key into a Cipher in ENCRYPT_MODE. Failures are logged instead of
		// thrown, so the map can hold null and the problem only shows up when encryptQrData uses
		// the cipher with isEncrypt on.
		byte[] encPriKey = Base64.decodeBase64(privateKey);
		PKCS8EncodedKeySpec encPriKeySpec = new PKCS8EncodedKeySpec(encPriKey);
		PrivateKey priKey = null;
		Cipher cipher = null;

		try {
			priKey = KeyFactory.getInstance(RSA, "BC").generatePrivate(encPriKeySpec);
			cipher = Cipher.getInstance(RSA);
			cipher.init(Cipher.ENCRYPT_MODE, priKey);
			// doFinal returns the cipher to its initialized state, so the stored instance can
			// serve later doFinal calls.
			cipher.doFinal();

		} catch (Exception e) {
			log.error("getPrivateKey=" + e.getMessage());
		}

		return cipher;
	}

	/**
	 * 
	 * @param publicKey
	 * @return
	 */
	private static Cipher getPublicKey(String publicKey) {

		// Builds the Cipher in DECRYPT_MODE from a Base64 X.509 key; it undoes the private-key
		// encryption done in encryptQrData.
		byte[] encPubKey = Base64.decodeBase64(publicKey);
		X509EncodedKeySpec encPubKeySpec = new X509EncodedKeySpec(encPubKey);
		PublicKey pubKey = null;
		Cipher cipher = null;

		try {
			pubKey = KeyFactory.getInstance(RSA, "BC").generatePublic(encPubKeySpec);
			cipher = Cipher.getInstance(RSA);
			cipher.init(Cipher.DECRYPT_MODE, pubKey);
			cipher.doFinal();
		} catch (Exception e) {
			log.error("getPublicKey=" + e.getMessage());
		}
		return cipher;
	}

	/**
	 * 解析qrbyte数组流 密钥版本以及签名检验
	 * 
	 * @param qrdata
	 *            扫描流数据
	 * @return
	 * @throws Exception
	 */
	public ABTQrCodeData decryptByData(byte[] qrdata) throws Exception {

		// qrdata holds Base64 text bytes; the same text, as a String, is passed on to build the
		// passenger reference. Null or empty input gives KYS004.
		if (qrdata != null && qrdata.length > 0) {
			byte[] abtqrCodeData = Base64.decodeBase64(qrdata);
			return doParseABTQrCode(abtqrCodeData, new String(qrdata));
		} else {
			throw new KmsException(KmsExceptionMessage.KYS004);
		}
	}

	/**
	 * 解析qrcode字符串 密钥版本以及签名检验
	 * 
	 * @param cipherText
	 *            扫描流数据
	 * @return
	 * @throws Exception
	 */
	public ABTQrCodeData decryptByData(String cipherText) throws Exception {

		// Blank input gives KYS004; otherwise the text is decoded and also passed on unchanged.
		if (StringUtils.isNotBlank(cipherText)) {
			byte[] abtqrCodeData = Base64.decodeBase64(cipherText);
			return doParseABTQrCode(abtqrCodeData, cipherText);
		} else {
			throw new KmsException(KmsExceptionMessage.KYS004);
		}

	}

	/**
	 * 
	 * @param abtqrCodeData
	 * @param base64Data
	 *            二维码字符串base64
	 * @return
	 * @throws KmsException
	 */
	public ABTQrCodeData doParseABTQrCode(byte[] abtqrCodeData, String base64Data) throws KmsException {

		// Every exception inside, including the KYS002 and KYS020 thrown here, is caught below and
		// rethrown as KYS004, so callers only ever see KYS004.
		try {
			// If the decoded array is shorter than 8 bytes, copyOfRange pads the header with zero
			// bytes.
			byte[] headerData = Arrays.copyOfRange(abtqrCodeData, 0, ABT_QRCODE_HEADER_LENGTH);
			ABTQrCodeHeader abtQrCodeHeader = QrDataUtil.getABTQrCodeModelAndKeyVersion(new String(headerData));
			String publicKeyVersion = abtQrCodeHeader.getPublicKeyVersion();

			// Only the string map is checked, so a version whose Cipher failed to build still
			// passes this check.
			if (!publicKeyStrMap.containsKey(publicKeyVersion)) {
				log.error("private key is missing  exception ");
				throw new KmsException(KmsExceptionMessage.KYS002);
			}

			byte[] shortbodySignData = Arrays.copyOfRange(abtqrCodeData, ABT_QRCODE_HEADER_LENGTH, abtqrCodeData.length);
			if (isEncrypt) {

				// The whole remainder is decrypted in one doFinal, so it must be exactly one RSA
				// block.
				Cipher cipher = this.publicKey.get(publicKeyVersion);
				shortbodySignData = cipher.doFinal(shortbodySignData);
			}

			String publicKey = publicKeyStrMap.get(publicKeyVersion);

			/*
			 * 转大数
			 */
			BigInteger bigInteger = new BigInteger(shortbodySignData);
			String bigIntegerStr = bigInteger.toString();
			byte[] abtqrCodeBodySignData = bigIntegerStr.getBytes(StandardCharsets.UTF_8);

			// If fewer than 75 digits exist, copyOfRange pads with zero bytes rather than failing.
			byte[] bodyData = Arrays.copyOfRange(abtqrCodeBodySignData, 0, ABT_QRCODE_BODY_LENGTH);
			// Header text followed by body digits is the string format
			// QrDataUtil.toABTQrCodeBodyData parses.
			String abtqrCodeHeaderBodyData = new String(headerData) + "" + new String(bodyData);

			if (isSign) {
				// Everything after the 75 body digits is the decimal signature.
				byte[] bodysignData = Arrays.copyOfRange(abtqrCodeBodySignData, ABT_QRCODE_BODY_LENGTH,
						abtqrCodeBodySignData.length);
				// 签名以十进制数字存放，按公钥长度还原为签名字节
				RSAPublicKey rsaPublicKey = (RSAPublicKey) KeyFactory.getInstance(RSA)
						.generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey)));
				// For a 2048-bit key, (2048 + 7) / 8 = 256 bytes. Padding to that width restores
				// the leading zero bytes that BigInteger(1, …) dropped while encoding.
				byte[] signBytes = BigIntegers.asUnsignedByteArray((rsaPublicKey.getModulus().bitLength() + 7) / 8,
						new BigInteger(new String(bodysignData)));
				// Only the body digits are verified, the same string encryptQrData signed; the
				// header is not covered by the signature.
				boolean verifyFlag = verify(new String(bodyData), Base64.encodeBase64String(signBytes), publicKey);
				if (verifyFlag) {
					log.debug("qrcode=" + abtqrCodeHeaderBodyData);
					ABTQrCodeData abtQrCodeData = QrDataUtil.toABTQrCodeBodyData(abtqrCodeHeaderBodyData);
					// The reference is the header and body text followed by the original Base64
					// input.
					abtQrCodeData.setPassengerReference(abtqrCodeHeaderBodyData + base64Data);
					return abtQrCodeData;
				} else {
					log.error("occur excepton {}", KmsExceptionMessage.KYS020.getMessageEn());
					throw new KmsException(KmsExceptionMessage.KYS020);
				}
			} else {
				// Without signing, any digits after the body, such as the 18-digit filler, are
				// ignored.
				log.debug("qrcode=" + abtqrCodeHeaderBodyData);
				ABTQrCodeData abtQrCodeData = QrDataUtil.toABTQrCodeBodyData(abtqrCodeHeaderBodyData);
				abtQrCodeData.setPassengerReference(abtqrCodeHeaderBodyData + base64Data);
				return abtQrCodeData;
			}

		} catch (Exception e) {
			log.error("occur excepton ", e);
			throw new KmsException(KmsExceptionMessage.KYS004);
		}

	}

	/**
	 * Returns the live map; changes through it bypass the string maps that the version checks use.
	 */
	public HashMap<String, Cipher> getPrivateKey() {
		return privateKey;
	}

	/**
	 * Replaces only the Cipher map; privateKeyStrMap is untouched, so it alone still decides which
	 * versions encryptQrData accepts.
	 */
	public void setPrivateKey(HashMap<String, Cipher> privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * Returns the live map of decrypting ciphers.
	 */
	public HashMap<String, Cipher> getPublicKey() {
		return publicKey;
	}

	/**
	 * Replaces only the Cipher map; doParseABTQrCode still checks publicKeyStrMap to accept a
	 * version.
	 */
	public void setPublicKey(HashMap<String, Cipher> publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * 私钥加密
	 * 
	 * @param key
	 *            KEY
	 * @param data
	 *            数据
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidKeyException
	 * @throws IOException
	 */
	public static String testEncrypt(String key, String data) throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, IOException {
		// Encrypts with a private key, chunk by chunk, and concatenates the blocks before
		// Base64-encoding them; data.getBytes() uses the default charset.
		byte[] decode = Base64.decodeBase64(key);
		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(decode);
		KeyFactory kf = KeyFactory.getInstance(RSA);
		PrivateKey generatePrivate = kf.generatePrivate(pkcs8EncodedKeySpec);
		Cipher ci = Cipher.getInstance(RSA);
		ci.init(Cipher.ENCRYPT_MODE, generatePrivate);
		byte[] bytes = data.getBytes();
		int inputLen = bytes.length;
		byte[] cache = null;
		ByteArrayOutputStream bops = new ByteArrayOutputStream();
		// 长度小于最大加密长度则一次加密
		for (int offLen = 0, i = 0; inputLen - offLen > 0; offLen = MAX_ENCRYPT_BLOCK * i) {
			// offLen advances by 117 per chunk, so 300 input bytes are encrypted as 117, 117 and
			// 66.
			if (inputLen - offLen > MAX_ENCRYPT_BLOCK) {
				cache = ci.doFinal(bytes, offLen, MAX_ENCRYPT_BLOCK);
			} else
				cache = ci.doFinal(bytes, offLen, inputLen - offLen);
			bops.write(cache);
			i++;
		}
		bops.close();
		byte[] encryptedData = bops.toByteArray();
		String encodeToString = Base64.encodeBase64String(encryptedData);
		return encodeToString;
	}

	/**
	 * 公钥解密
	 * 
	 * @param key
	 *            KEY
	 * @param data
	 *            需要解密数据
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeySpecException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws IOException
	 */
	public static String testDecrypt(String key, String data) throws NoSuchAlgorithmException, InvalidKeyException,
			NoSuchPaddingException, InvalidKeySpecException, IllegalBlockSizeException, BadPaddingException,
			IOException {
		// Decrypts the concatenated blocks made with a private key, reading 256 bytes per block.
		byte[] decode = Base64.decodeBase64(key);
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(decode);
		KeyFactory kf = KeyFactory.getInstance(RSA);
		PublicKey generatePublic = kf.generatePublic(x509EncodedKeySpec);
		Cipher ci = Cipher.getInstance(RSA);
		ci.init(Cipher.DECRYPT_MODE, generatePublic);
		byte[] bytes = Base64.decodeBase64(data);
		int inputLen = bytes.length;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] cache = null;

		// For example, 512 ciphertext bytes are decrypted as two 256-byte blocks; every block must
		// be full size.
		for (int offLen = 0, i = 0; inputLen - offLen > 0; offLen = MAX_DECRYPT_BLOCK * i) {
			if (inputLen - offLen > MAX_DECRYPT_BLOCK) {
				cache = ci.doFinal(bytes, offLen, MAX_DECRYPT_BLOCK);
			} else
				cache = ci.doFinal(bytes, offLen, inputLen - offLen);
			byteArrayOutputStream.write(cache);
			i++;
		}
		byteArrayOutputStream.close();
		// 解密后的内容
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		// The plaintext is decoded with the platform default charset.
		return new String(byteArray);
	}

	/**
	 * 返回字符串的异或值
	 * 
	 * @param datas
	 * @return
	 */
	public static byte getXor(byte[] datas) {
		// Reads datas[0] first, so an empty array throws ArrayIndexOutOfBoundsException; one byte
		// returns itself, and {0x01, 0x03} gives 0x02.
		byte temp = datas[0];
		for (int i = 1; i < datas.length; i++) {
			temp ^= datas[i];
		}
		return temp;
	}

	/**
	 * 
	 * @param abtQrCodeData
	 * @return
	 * @throws Exception
	 */
	public String encryptQrData(ABTQrCodeData abtQrCodeData) throws Exception {

		// 0.进行数据合法性检查，初始化默认值
		abtQrCodeData = QrDataUtil.validateABTQRCode(abtQrCodeData);

		log.debug("加密对象 abtQrCodeData:>" + abtQrCodeData.toString());

		try {

			// 验证是否包含密钥
			String privateKeyVersion = abtQrCodeData.getPublicKeyVersion();
			// This KmsException is inside the try, so callers receive it as KYS005.
			if (!privateKeyStrMap.containsKey(privateKeyVersion)) {
				log.error("private key is missing  exception ");
				throw new KmsException(KmsExceptionMessage.KYS002);
			}

			// 2.取出QRData中的body数据准备生成消息摘要
			String abtQrCodeBodyStr = QrDataUtil.abtQRCodeBodyToString(abtQrCodeData);
			String abtQrCodeSignStr = null;
			/*
			 * 判断是否要进行签名
			 */
			if (isSign) {
				// Signing uses the key string, not the cached Cipher.
				String privateKey = privateKeyStrMap.get(privateKeyVersion);
				// 签名字节转为十进制数字，才能与body一起转为大数
				abtQrCodeSignStr = new BigInteger(1, Base64.decodeBase64(sign(abtQrCodeBodyStr, privateKey))).toString();
			} else {

				// An 18-digit filler taken from the number 100 (zero-padded) stands where the
				// signature would be.
				abtQrCodeSignStr = String.format("%018d", 100);
			}
			// The version/model bytes are taken from the validated data, not from the digit
			// string.
			byte[] versionAndModel = QrDataUtil.getABTQrCodeModelAndKeyVersion(abtQrCodeData);
			StringBuilder sb = new StringBuilder();
			sb.append(abtQrCodeBodyStr);
			sb.append(abtQrCodeSignStr);
			// 4.拼接body与签名并转为大数字节
			String numStr = sb.toString();
			// Any non-digit character in the body makes new BigInteger throw
			// NumberFormatException, which surfaces as KYS005.
			BigInteger bigInteger = new BigInteger(numStr);
			// Gives minimal two's-complement bytes, which doParseABTQrCode reads back with new
			// BigInteger(byte[]).
			byte[] abtqrdata = bigInteger.toByteArray();

			if (isEncrypt) {

				Cipher cipher = this.privateKey.get(privateKeyVersion);
				// One doFinal call, so the number's bytes must fit in a single RSA block for this
				// key.
				abtqrdata = cipher.doFinal(abtqrdata);
			}

			// Combines the payload with the version/model bytes; the parser reads the header from
			// the first 8 bytes of the decoded result.
			byte[] qrImageData = QrDataUtil.componentAbtQrCodeDataWithRSA(abtqrdata, versionAndModel);
			return Base64.encodeBase64String(qrImageData);

		} catch (Exception e) {
			log.error("encryptQrData exception ", e);
			throw new KmsException(KmsExceptionMessage.KYS005);
		}
	}

	/**
	 * RSA进行数据签名
	 * 
	 * @param signData
	 * @param privateKey
	 * @return
	 * @throws Exception
	 */
	public static String sign(String signData, String privateKey) throws Exception {

		// 通过私钥字符串privateKey生成私钥
		PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey));
		// Produces a Base64 SHA1withRSA signature with a Base64 PKCS#8 key; signData.getBytes()
		// uses the default charset, matching verify.
		KeyFactory keyf = KeyFactory.getInstance(RSA);
		PrivateKey priKey = keyf.generatePrivate(priPKCS8);

		Signature signature = Signature.getInstance(SIGN_ALGORITHMS_SHA1WithRSA);

		signature.initSign(priKey);
		signature.update(signData.getBytes());

		// 对于任何基于散列编码消息创建数字签名都是相应操作的前提。First:
		// Hashing，获得摘要sha1;Second：Encrypted with an RSA Private Key to Create a Digital Signature，使用RSA私钥解密为数字签名
		byte[] signed = signature.sign();

		return Base64.encodeBase64String(signed);

	}

	/**
	 * RSA加密
	 * 
	 * @param encryptData
	 * @param cipher
	 * @return
	 * @throws Exception
	 */
	public static String encrypt(String encryptData, Cipher cipher) throws Exception {

		// The cipher must already be in ENCRYPT_MODE, such as a value from the privateKey map; the
		// input is UTF-8 encoded and must fit in one block.
		return Base64.encodeBase64String(cipher.doFinal(encryptData.getBytes(StandardCharsets.UTF_8)));

	}

	/**
	 * RSA公钥加密
	 * 
	 * @param encryptData
	 * @param publicKey
	 * @return
	 * @throws Exception
	 */
	public static String encryptPublicKey(String encryptData, String publicKey) throws Exception {

		// Encrypts with a Base64 X.509 public key in one block. The known JCE exceptions are
		// rethrown as new instances that carry only a message and no cause; any other exception is
		// printed and wrapped together with its cause.
		try {
			byte[] decoded = Base64.decodeBase64(publicKey);
			RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance(RSA)
					.generatePublic(new X509EncodedKeySpec(decoded));
			Cipher cipher = Cipher.getInstance(RSA);
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			String outStr = Base64.encodeBase64String(cipher.doFinal(encryptData.getBytes(StandardCharsets.UTF_8)));
			return outStr;

		} catch (NoSuchAlgorithmException e) {
			throw new NoSuchAlgorithmException("无此加密算法，请检查环境");
		} catch (NoSuchPaddingException e) {
			throw new NoSuchPaddingException("明文数据未找到");
		} catch (InvalidKeyException e) {
			throw new InvalidKeyException("加密秘钥非法，请检查");
		} catch (IllegalBlockSizeException e) {
			throw new IllegalBlockSizeException("明文长度非法");
		} catch (BadPaddingException e) {
			throw new BadPaddingException("明文数据已损坏");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("其他错误:", e);
		}
	}

}
