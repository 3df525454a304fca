/*
 * Signs and verifies fixed-width QR code strings with SHA256withECDSA and offers static helpers
 * for EC key generation, Base64 key text, ECIES encryption and PKCS12 key reading, all through the
 * Bouncy Castle provider registered when the class loads. Key strings are held per version in
 * string maps, beside ECIES ciphers built from the same strings when keys are added. encryptQrData
 * joins body and header text, signs it with the private key for the record's version, and puts a
 * 96-character Base64 signature in front. decryptData or decryptByData split a 180-character code
 * back into signature, body and header. They look up the public key by the version in the header
 * and verify before building an ABTQrCodeData.
 */
package com.beldenia.redline.abtqr;

import com.beldenia.redline.abtqr.data.ABTQrCodeData;
import com.beldenia.redline.abtqr.data.ABTQrCodeHeader;
import com.beldenia.redline.basecode.Base64;
import com.beldenia.redline.exception.KmsException;
import com.beldenia.redline.exception.KmsExceptionMessage;
import com.beldenia.redline.kmsmodule.AbstractKey;
import com.beldenia.redline.kmsutils.CollectionUtils;
import com.beldenia.redline.kmsutils.QrDataUtil;
import com.beldenia.redline.kmsutils.StringUtils;
import com.beldenia.redline.logger.Logger;
import com.beldenia.redline.logger.LoggerFactory;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * ABT QRCode 加解密类.
 */
public class ABTQrCodeDataSecurity extends AbstractKey {

  private static Logger log = LoggerFactory.getLogger(ABTQrCodeDataSecurity.class);

  /**
   * EC曲线算法.
   */
  public static final String EC = "EC";

  /**
   * SHA256签名.
   */
  private static final String SIGNATURE = "SHA256withECDSA";

  /** ECIES. */
  public static final String EC_ECIES = "ECIES";

  /** PKCS12. */
  public static final String KEY_STORE_TYPE = "pkcs12";

  //密鑰
  private HashMap<String, Cipher> privateKeyMap = new HashMap<String, Cipher>();

  //公開鍵
  private HashMap<String, Cipher> publicKeyMap = new HashMap<String, Cipher>();

  //秘密鍵
  private HashMap<String,String> privateKeyStrMap = new HashMap<String,String>();

  //公開鍵
  private HashMap<String, String> publicKeyStrMap = new HashMap<String, String>();

  /**
   * Bit size passed to the EC key generator in getKeyPair.
   */
  public static final int KEY_SIZE_256 = 256;

  /**
   * register provider.
   */
  static {
    // 解決java無法解析JCA的問題
    Security.addProvider(new BouncyCastleProvider());
  }

  /**
   * get key pair.
   * @return KeyPair
   */
  public static KeyPair getKeyPair() throws Exception {
    // "BC" resolves because the static block registers Bouncy Castle during class initialisation,
    // which always finishes before any static method runs.
    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(EC, "BC");
    // A 256-bit EC key gives signatures whose Base64 form is at most 96 characters. encryptQrData
    // signs again until it fills the 96-character prefix.
    keyPairGenerator.initialize(KEY_SIZE_256, new SecureRandom());
    KeyPair keyPair = keyPairGenerator.generateKeyPair();
    return keyPair;
  }

  /**
   * 校验签名.
   *
   * @param content 原文
   * @param sign 签名
   * @param publicKey 公开公钥
   * @return boolean
   */
  public static boolean verify(byte[] content, byte[] sign, ECPublicKey publicKey)
      throws Exception {
    // sign arrives as the Base64 text bytes that sign() produces and is decoded to DER here. A
    // wrong signature gives false, while bytes that are not a valid signature encoding can throw
    // instead.
    byte[] signData = Base64.decodeBase64(sign);
    Signature signature = Signature.getInstance(SIGNATURE);
    signature.initVerify(publicKey);
    signature.update(content);
    return signature.verify(signData);
  }

  /**
   * cipher change key size.
   * @param cipher cipher
   */
  private static void setFieldValueByFieldName(Cipher cipher) {
    // A null cipher is left alone, so callers can pass the result of a failed getInstance-style
    // path without checking.
    if (cipher == null) {
      return;
    }
    Class cipherClass = cipher.getClass();
    try {
      // Reads the cipher's private cryptoPerm object and sets its maxKeySize field to 257, so the
      // limit check that runs during init sees that value.
      Field cipherField = cipherClass.getDeclaredField("cryptoPerm");
      cipherField.setAccessible(true);
      Object cryptoPerm = cipherField.get(cipher);
      Class permClass = cryptoPerm.getClass();
      Field cryptoPermField = permClass.getDeclaredField("maxKeySize");
      cryptoPermField.setAccessible(true);
      cryptoPermField.set(cryptoPerm, 257);
    } catch (Exception e) {
      // Any reflection failure is only printed; the caller still goes on to init the unchanged
      // cipher.
      e.printStackTrace();
    }
  }

  /**
   * get public key file string.
   * @param keyPair keyPair
   * @return String
   */
  public static String getPublicKeyStr(KeyPair keyPair) {

    // Throws ClassCastException if the pair is not EC. getEncoded gives X.509 SubjectPublicKeyInfo
    // bytes, the form getPublicKey parses back.
    ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();

    byte[] bytes = publicKey.getEncoded();

    return java.util.Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * get private key file string.
   * @param keyPair keyPair
   * @return String
   */
  public static String getPrivateKeyStr(KeyPair keyPair) {

    // PKCS#8 bytes, the form getPrivateKey parses back.
    ECPrivateKey privateKey = (ECPrivateKey) keyPair.getPrivate();
    byte[] bytes = privateKey.getEncoded();

    return java.util.Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * generator keys.
   * @return map
   * @throws Exception if an error occurs
   */
  public static Map<Integer, String> generatorKey() throws Exception {
    // The returned map puts the public key string under 0 and the private key string under 1.
    KeyPair keyPair = ABTQrCodeDataSecurity.getKeyPair();
    //get ec private key
    ECPrivateKey privateKey = (ECPrivateKey) keyPair.getPrivate();
    //get ec public key
    ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();
    String publicKeyString = new String(Base64.encodeBase64(publicKey.getEncoded()));
    String privateKeyString = new String(Base64.encodeBase64(privateKey.getEncoded()));
    Map<Integer, String> keyMap = new HashMap<>();
    keyMap.put(0, publicKeyString);
    keyMap.put(1, privateKeyString);
    // Only the public key string is logged.
    log.debug(String.format("publicKeyString base64=%s",publicKeyString));
    return keyMap;
  }

  /**
   * encrypt data.
   * @param content content
   * @param publicKey publicKey
   * @return byte[]
   */
  public static byte[] encrypt(byte[] content, ECPublicKey publicKey) throws Exception {
    // A new ECIES cipher per call. The result is raw ciphertext, while decrypt expects Base64
    // text, so callers must encode in between.
    Cipher cipher = Cipher.getInstance(EC_ECIES, "BC");
    setFieldValueByFieldName(cipher);
    cipher.init(Cipher.ENCRYPT_MODE, publicKey);

    return cipher.doFinal(content);
  }

  /**
   * decrypt data.
   * @param content content
   * @param privateKey privateKey
   * @return byte[]
   */
  public static byte[] decrypt(String content, ECPrivateKey privateKey) throws Exception {
    // content is Base64 text; it is decoded before decryption, and a null content throws
    // NullPointerException.
    byte[] inputByte = Base64.decodeBase64(content.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance(EC_ECIES, "BC");
    setFieldValueByFieldName(cipher);
    cipher.init(Cipher.DECRYPT_MODE, privateKey);
    return cipher.doFinal(inputByte);
  }

  /**
   * ABTQrCodeDataSecurityコンストラクタ.
   * @param privateKeys 秘密鍵
   * @param publicKeys 公開鍵
   */
  public ABTQrCodeDataSecurity(HashMap<String, String> privateKeys, HashMap<String, String> publicKeys) {
    // Null or empty maps are skipped. For each entry, a cipher goes into one map and the raw key
    // string into the other. If parsing fails the cipher is stored as null, but the string is
    // still kept and later used by encryptQrData or doParseABTQrCode.
    if(CollectionUtils.isNotEmpty(privateKeys)) {
      for (String key : privateKeys.keySet()) {
        if(!privateKeyMap.containsKey(key)) {
          privateKeyMap.put(key, getPrivateKeyCipher(privateKeys.get(key)));
          privateKeyStrMap.put(key,privateKeys.get(key));
        }
      }
    }
    if(CollectionUtils.isNotEmpty(publicKeys)) {
      for (String key : publicKeys.keySet()) {
        if (!publicKeyMap.containsKey(key)) {
          publicKeyMap.put(key, getPublicKeyCipher(publicKeys.get(key)));
          publicKeyStrMap.put(key, publicKeys.get(key));
        }
      }
    }
  }

  /**
   * ABTQrCodeDataSecurity.
   */
  public ABTQrCodeDataSecurity() {
  }

  /**
   * add private key.
   * @param privateKeys private key
   * @return boolean
   */
  public boolean addPrivateKey(HashMap<String, String> privateKeys) {
    // An existing version keeps its first key and the new one is ignored. True is returned for any
    // non-null map, even an empty one.
    if(privateKeys != null) {
      for (String key : privateKeys.keySet()) {
        if(!privateKeyMap.containsKey(key)) {
          privateKeyMap.put(key, getPrivateKeyCipher(privateKeys.get(key)));
          privateKeyStrMap.put(key,privateKeys.get(key));
        }
      }
      return true;
    }
    return false;
  }

  /**
   * add public key.
   * @param publicKeys public key
   * @return boolean
   */
  public boolean addPublicKey(HashMap<String, String> publicKeys) {
    if(publicKeys != null) {
      for (String key : publicKeys.keySet()) {
        // Unlike addPrivateKey, an existing version is overwritten in both maps.
        publicKeyMap.put(key, getPublicKeyCipher(publicKeys.get(key)));
        publicKeyStrMap.put(key, publicKeys.get(key));
      }
      return true;
    }
    return false;
  }

  /**
   * get private key cipher.
   * @param privateKey private key
   * @return Cipher
   */
  private static Cipher getPrivateKeyCipher(String privateKey) {
    PrivateKey priKey = null;
    Cipher cipher = null;
    try {
      // Any parse or init failure is logged and null is returned, not thrown.
      priKey = getPrivateKey(privateKey);
      cipher = Cipher.getInstance(EC_ECIES, "BC");
      setFieldValueByFieldName(cipher);
      cipher.init(Cipher.DECRYPT_MODE, priKey);
    } catch (Exception e) {
      log.error("getPrivateKey=" + e.getMessage());
    }
    return cipher;
  }

  /**
   * get public key cipher.
   * @param publicKey public key
   * @return Cipher
   */
  private static Cipher getPublicKeyCipher(String publicKey) {
    // Same as getPrivateKeyCipher but in ENCRYPT_MODE; failure yields null.
    Cipher cipher = null;
    try {
      PublicKey pubKey = getPublicKey(publicKey);
      cipher = Cipher.getInstance(EC_ECIES, "BC");
      setFieldValueByFieldName(cipher);
      cipher.init(Cipher.ENCRYPT_MODE, pubKey);
    } catch (Exception e) {
      log.error("getPublicKey=" + e.getMessage());
    }
    return cipher;
  }

  /**
   * decrypt qr data.
   * @param qrCodedata qrCodedata
   * @return ABTQrCodeData
   */
  public ABTQrCodeData decryptByData(byte[] qrCodedata) throws Exception {
    // Null and empty both map to KYS004, before the length check.
    if (qrCodedata == null || qrCodedata.length <= 0) {
      throw new KmsException(KmsExceptionMessage.KYS004);
    }
    // The layout is fixed at 180: 96 signature characters, then a 76-character body, then an
    // 8-character header.
    if(qrCodedata.length != 180) {
      throw new KmsException(KmsExceptionMessage.KYS003);
    }
    return doParseABTQrCode(qrCodedata);
  }

  /**
   * decrypt string.
   * @param cipherText cipherText
   * @return ABTQrCodeData
   */
  public ABTQrCodeData decryptData(String cipherText) throws Exception {
    if (StringUtils.isNotBlank(cipherText)) {
      // Length is checked on UTF-8 bytes, so any non-ASCII character makes a 180-character string
      // fail with KYS003.
      byte[] abtqrCodeData = cipherText.getBytes(StandardCharsets.UTF_8);
      return decryptByData(abtqrCodeData);
    } else {
      throw new KmsException(KmsExceptionMessage.KYS004);
    }
  }

  /**
   * Get公钥.
   *
   * @param pubStr 公钥str
   * @return ECPublicKey
   */
  public static ECPublicKey getPublicKey(String pubStr) throws Exception {

    byte[] keyBytes = java.util.Base64.getDecoder().decode(pubStr);
    // Generate KeyPair.
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
    KeyFactory keyFactory = KeyFactory.getInstance(EC, "BC");
    ECPublicKey publicKey = (ECPublicKey) keyFactory.generatePublic(keySpec);
    return publicKey;
  }

  /**
   * Get秘密鍵.
   *
   * @param priStr 秘密鍵str
   * @return ECPrivateKey
   */
  public static ECPrivateKey getPrivateKey(String priStr) throws Exception {
    byte[] keyBytes = java.util.Base64.getDecoder().decode(priStr);
    // Generate KeyPair.
    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
    KeyFactory keyFactory = KeyFactory.getInstance(EC, "BC");
    ECPrivateKey privateKey = (ECPrivateKey) keyFactory.generatePrivate(keySpec);
    return privateKey;
  }

  /**
   * parse QrCode data to model object.
   *
   * @param abtqrCodeData qrcode byte[]
   * @return ABTQrCodeData
   */
  public ABTQrCodeData doParseABTQrCode(byte[] abtqrCodeData) throws KmsException {
    try {
      int totalLength = abtqrCodeData.length;
      String abtqrCodeDataStr = new String(abtqrCodeData);
      // Characters 96 to 180 are body plus header, 84 characters, the exact text that was signed.
      String bodyHeaderDataStr = abtqrCodeDataStr.substring(96, totalLength);
      byte[] abtqrCodeHeaderBodyData = bodyHeaderDataStr.getBytes(StandardCharsets.UTF_8);

      // The header is the last 8 characters: offsets 76 to 84 of the signed part, 176 to 180 of
      // the whole code.
      String abtqrHeaderDataStr = bodyHeaderDataStr.substring(76, 84);
      byte[] headerData = abtqrHeaderDataStr.getBytes(StandardCharsets.UTF_8);
      // The header text yields the key version used below to pick the public key.
      ABTQrCodeHeader abtQrCodeHeader = QrDataUtil.getABTQrCodeModelAndKeyVersion(new String(headerData));

      String publicKeyVersion = abtQrCodeHeader.getPublicKeyVersion();
      // Both a missing version and a blank stored key give KYS002, but the outer catch turns them
      // into KYS004.
      if(!publicKeyStrMap.containsKey(publicKeyVersion)) {
        log.error("private key is missing  exception ");
        throw new KmsException(KmsExceptionMessage.KYS002);
      }
      String publicKey = publicKeyStrMap.get(publicKeyVersion);
      if (StringUtils.isBlank(publicKey)) {
        log.error("occur excepton {}", KmsExceptionMessage.KYS002.getMessageEn());
        throw new KmsException(KmsExceptionMessage.KYS002);
      }
      // ECDSA P-256 DER signatures are at most 72 bytes, 96 Base64 characters with padding.
      // encryptQrData signs until the signature has that width, so the prefix has a fixed width.
      byte[] shortbodySignData = Arrays.copyOfRange(abtqrCodeData, 0, 96);

      String abtqrCodeHeaderBodyDataStr = new String(abtqrCodeHeaderBodyData);
      String abtqrbodySignData = new String(shortbodySignData);
      log.debug("qrcode bodyHeaderData =" + abtqrCodeHeaderBodyDataStr);
      log.debug("qrcode shortbodySignData =" + abtqrbodySignData);

      // The public key is parsed from its Base64 string on every call; the cipher maps are not
      // used here.
      boolean verifyFlag = ABTQrCodeDataSecurity.verify(abtqrCodeHeaderBodyDataStr.getBytes(StandardCharsets.UTF_8),
          shortbodySignData, ABTQrCodeDataSecurity.getPublicKey(publicKey));
      if (!verifyFlag) {
        log.error("occur excepton {}", KmsExceptionMessage.KYS020.getMessageEn());
        throw new KmsException(KmsExceptionMessage.KYS020);
      }
      // Body fields come from the signed text only; the full 180-character code is kept as the
      // passenger reference and the 96 characters as sign data.
      ABTQrCodeData abtQrCodeData = QrDataUtil.toABTQrCodeBodyData(abtqrCodeHeaderBodyDataStr);
      abtQrCodeData.setPassengerReference(abtqrCodeDataStr);
      abtQrCodeData.setSignData(abtqrbodySignData);

      return abtQrCodeData;
    } catch (Exception e) {
      log.error("occur excepton ", e);
      // Every failure inside the try, including KYS002 and KYS020 thrown above, reaches the caller
      // as KYS004.
      throw new KmsException(KmsExceptionMessage.KYS004);
    }
  }
  /**
   * Returns the live map, not a copy; changes made through it affect this instance.
   */
  public HashMap<String, Cipher> getPrivateKeyCipher() {
    return privateKeyMap;
  }

  /**
   * Replaces only the cipher map; the string maps used for signing and verifying stay as they
   * were.
   */
  public void setPrivateKeyMap(HashMap<String, Cipher> privateKeyMap) {
    this.privateKeyMap = privateKeyMap;
  }

  public HashMap<String, Cipher> getPublicKeyCipher() {
    return publicKeyMap;
  }

  public void setPublicKeyMap(HashMap<String, Cipher> publicKeyMap) {
    this.publicKeyMap = publicKeyMap;
  }
  /**
   * encrypt ecc key.
   * @param abtQrCodeData qrCodedata
   * @return String
   */
  public String encryptQrData(ABTQrCodeData abtQrCodeData) throws Exception {

    // Called outside the try, so validation errors pass through as thrown instead of being wrapped
    // in KYS005.
    abtQrCodeData =  QrDataUtil.validateABTQRCode(abtQrCodeData);
    log.debug("加密对象 abtQrCodeData:>" + abtQrCodeData.toString());
    try {
      // The private key is looked up by getPublicKeyVersion, the same version string the parser
      // later reads from the header to pick the public key.
      String privateKeyVersion = abtQrCodeData.getPublicKeyVersion();
      if(!privateKeyStrMap.containsKey(privateKeyVersion)) {
        log.error("private key is missing  exception ");
        throw new KmsException(KmsExceptionMessage.KYS002);
      }
      //获取Qrcode内容体
      String abtQrCodeBodyStr = QrDataUtil.abtQRCodeBodyToString(abtQrCodeData);
      //Qrcode 头部文件
      String headerDataStr = QrDataUtil.abtQRCodeHeaderToString(abtQrCodeData);
      // Body before header: the order must match doParseABTQrCode, which verifies characters 96
      // onward as one block.
      String abtQrBodyHeader =  abtQrCodeBodyStr +  headerDataStr;

      String privateKey = privateKeyStrMap.get(privateKeyVersion);
      // A shorter signature (69 bytes or fewer, 92 characters) now and then: sign again.
      String abtQrCodeSignStr;
      do {
        abtQrCodeSignStr = sign(abtQrBodyHeader.getBytes(StandardCharsets.UTF_8), privateKey);
      } while (abtQrCodeSignStr.length() != 96);
      // Result is signature (96) plus body plus header; for a 76-character body and 8-character
      // header this gives the 180 characters decryptByData requires.
      StringBuilder sb = new StringBuilder();
      sb.append(abtQrCodeSignStr);
      sb.append(abtQrCodeBodyStr);
      sb.append(headerDataStr);
      String numStr = sb.toString();
      log.debug("ABTQR numStr=" + numStr);
      return numStr;
    } catch (Exception  e) {
      log.error("encryptQrData exception ", e);
      // Any failure, including the KYS002 above or a bad key string, surfaces as KYS005.
      throw new KmsException(KmsExceptionMessage.KYS005);
    }
  }

  /**
   * 使用SHA256算法对输入字符串进行签名.
   *
   * @param data 签名前的文本字符串
   * @param privateKey 私钥
   * @return Base64编码签名
   * @throws Exception fail
   */
  public static String sign(byte[] data, String privateKey) throws Exception {
    //signゲット
    ECPrivateKey ecPrivateKey = ABTQrCodeDataSecurity.getPrivateKey(privateKey);
    // The private key string is parsed anew on each call, so each retry in encryptQrData parses it
    // again.
    Signature signature = Signature.getInstance(SIGNATURE);
    signature.initSign(ecPrivateKey);
    signature.update(data);
    byte[] signed = signature.sign();
    // Output is the Base64 text of the DER signature, which verify expects as bytes.
    return Base64.encodeBase64String(signed);
  }

  public static String encrypt(String encryptData, Cipher cipher) throws Exception {
    // The cipher must already be initialised, for example one from the public cipher map. A null
    // cipher, left by a failed key parse, throws NullPointerException.
    return Base64.encodeBase64String(cipher.doFinal(encryptData.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * read public .
   *
   * @param cerFileName 文件名
   * @return PublicKey
   */
  public static PublicKey readPublicKey(String cerFileName) {
    PublicKey pubKey = null;
    try {
      // The store is loaded with a null password.
      KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);
      try (FileInputStream fis = new FileInputStream(cerFileName)) {
        ks.load(fis, null);
      }
      // Only the first alias in the store is read. Any others are ignored. Without a password the
      // store gives only certificates it keeps unencrypted.
      String alias = ks.aliases().nextElement();
      // Any failure, such as a missing file, an empty store (nextElement throws) or an alias with
      // no certificate, is logged and null is returned.
      pubKey = ks.getCertificate(alias).getPublicKey();
    } catch (Exception e) {
      log.error("read ECC public File Failure ", e);

    }
    return pubKey;
  }

  /**
   * read private .
   *
   * @param privateKeyFileName 秘密鍵文件
   * @param privatepass 秘密鍵パスワード
   * @return PrivateKey
   */
  public static PrivateKey readPrivateKey(String privateKeyFileName, String privatepass) {
    PrivateKey prk = null;
    try {
      // The store is loaded without a password; privatepass is used only to recover the key entry
      // of the first alias.
      KeyStore ks = KeyStore.getInstance(KEY_STORE_TYPE);
      try (FileInputStream fis = new FileInputStream(privateKeyFileName)) {
        ks.load(fis, null);
      }
      String alias = ks.aliases().nextElement();
      // A null privatepass or a wrong password throws inside the try, so the method returns null.
      prk = (PrivateKey) ks.getKey(alias, privatepass.toCharArray());
    } catch (Exception e) {
      log.error("read ECC public File Failure ", e);
    }
    // Null on any failure; callers must check before use.
    return prk;
  }
}
