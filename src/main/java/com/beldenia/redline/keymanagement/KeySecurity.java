/*
 * Generates, loads and applies keys for a central service and its devices, all through static
 * methods. It creates RSA, EC and AES keys as Base64 strings, loads them back from Base64 text or
 * from files read with IOUtils.readFile, and encrypts or decrypts UTF-8 text with them. Keys named
 * as raw bytes are Base64-decoded in getAESKey, while the 256-bit paths treat key text as a
 * password and stretch it with PBKDF2 in deriveKey. Per-device values come from a master key and a
 * device code through DataSignature or StringByteUtils, and the service-side and client-side
 * methods make matching calls so both ends reach the same key. In several File/String overload
 * pairs the two forms take different routes, so they are not interchangeable.
 */
package com.beldenia.redline.keymanagement;

import com.beldenia.redline.basecode.Base64;
import com.beldenia.redline.datasecurity.DataSignature;
import com.beldenia.redline.kmsmodule.AbstractKey;
import com.beldenia.redline.kmsutils.IOUtils;
import com.beldenia.redline.kmsutils.StringByteUtils;
import com.beldenia.redline.kmsutils.StringUtils;
import com.beldenia.redline.logger.Logger;
import com.beldenia.redline.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * All members are static and share no mutable state beyond the private salt array, which nothing
 * here writes, so no setup or instance is needed before calling them.
 */
public class KeySecurity extends AbstractKey {
    /**
     * Used only by the two dispersionSecurKey overloads, to record a failure before it is rethrown
     * as IOException.
     */
    private static Logger log = LoggerFactory
            .getLogger(KeySecurity.class);
    static {
        // Runs once when the class loads so every getInstance(..., "BC") call below resolves;
        // without it those calls throw NoSuchProviderException. addProvider returns -1 and changes
        // nothing if a provider of that name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }
    /**
     * Keys made from text are derived with PBKDF2 under this fixed salt, so the same text gives the
     * same key on the device and on the service.
     */
    private static final byte[] KEY_SALT = "com.beldenia.redline.KeySecurity".getBytes(StandardCharsets.UTF_8);
    /**
     * PBKDF2 iteration count for deriveKey. It is part of every derived key: changing it, the salt
     * or the input text changes the key, and data encrypted under the old value can no longer be
     * decrypted.
     */
    private static final int KEY_ITERATIONS = 65536;
    /**
     * 获取设备秘钥
     *
     * @param deviceCode
     * @param majorKey
     * @return
     * @throws IOException
     */
    public static String getDeceKeyToClient(String deviceCode, File majorKey)
            throws IOException {
        // The master file must hold Base64 AES key bytes; the decoded length becomes keys.length,
        // which bounds the index chosen next.
        SecretKey key = getAESKey(majorKey);
        byte[] keys = key.getEncoded();
        // Both the position and the bytes written depend only on deviceCode and the master key,
        // and getDeceKeyOnService repeats these exact steps, so service and client arrive at the
        // same bytes.
        int keyIndex = StringByteUtils.getRandom(deviceCode, keys.length,
                "UTF-8");
        // replaceByte receives the device code's UTF-8 bytes, not its characters; a code with
        // non-ASCII characters yields more bytes than its length() suggests.
        byte[] keyPass = deviceCode.getBytes("UTF-8");
        keys = StringByteUtils.replaceByte(keys, keyPass, keyIndex);
        // Only this client variant Base64-encodes the result; getDeceKeyOnService returns the raw
        // array.
        String deceEncBase64 = Base64.encodeBase64String(keys);
        return deceEncBase64;
    }
    /**
     * 获取设备秘钥
     *
     * @param deviceCode
     * @param majorKey
     * @return
     * @throws IOException
     */
    public static String getDeceKeyToClient(String deviceCode, String majorKey)
            throws IOException {
        String deceEncBase64="";
        try {
            // No AES key is read here, unlike the File overload. The result is whatever
            // DataSignature.digitalDigest returns for the master key and device code, the same
            // call dispersionSecurKey(String, String) and the first step of
            // encryptSecureityByService(String, String, String) make.
            deceEncBase64 = DataSignature.digitalDigest(majorKey, deviceCode);
        }catch (Exception e){
            // The failure is printed to standard error and rethrown wrapped, so callers only have
            // to handle IOException.
            System.err.println(e.getMessage());
            throw new IOException(e);
        }
        return deceEncBase64;
    }
    /**
     * 获取设备秘钥
     *
     * @param deviceCode
     * @param majorKey
     * @return
     * @throws IOException
     */
    private static byte[] getDeceKeyOnService(String deviceCode, File majorKey)
            throws IOException {
        // Same steps as getDeceKeyToClient(String, File) without the final Base64 step, so the two
        // agree byte for byte for equal inputs.
        SecretKey key = getAESKey(majorKey);
        byte[] keys = key.getEncoded();
        int keyIndex = StringByteUtils.getRandom(deviceCode, keys.length,
                "UTF-8");
        byte[] keyPass = deviceCode.getBytes("UTF-8");
        keys = StringByteUtils.replaceByte(keys, keyPass, keyIndex);
        return keys;
    }
    /**
     * 获取设备秘钥
     *
     * @param deviceCode
     * @param majorKey
     * @return
     * @throws IOException
     */
    private static byte[] getDeceKeyOnService(String deviceCode, String majorKey)
            throws IOException {
        // The master key arrives as Base64 text and getAESKey(String) decodes it directly; the
        // remaining steps match the File version.
        SecretKey key = getAESKey(majorKey);
        byte[] keys = key.getEncoded();
        int keyIndex = StringByteUtils.getRandom(deviceCode, keys.length,
                "UTF-8");
        byte[] keyPass = deviceCode.getBytes("UTF-8");
        keys = StringByteUtils.replaceByte(keys, keyPass, keyIndex);
        return keys;
    }


    /**
     * 中心密钥签名下发设备密钥
     * @param sourceText 长度不超过20
     * @param file
     * @return
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws IOException
     */
    public static String securityCertif(String sourceText, File file)
            throws InvalidKeyException, UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, IOException {
        // Accepts only non-blank text of at most 20 UTF-16 chars. The limit counts chars, not
        // bytes: 20 CJK characters pass and become 60 UTF-8 bytes before encryption. A null
        // sourceText throws NullPointerException at length() before the blank check runs.
        if (sourceText.length()<=20&&!StringUtils.isBlank(sourceText)) {
            byte[] sourceBytes = sourceText.getBytes("UTF-8");
            // The file's Base64 text is read and decoded into the AES key on every call; nothing
            // is cached.
            byte[] cipherBytes = encryptSymmetirKey(sourceBytes,
                    getAESKey(file));

            return Base64.encodeBase64String(cipherBytes);
        }
        // Rejected input yields an empty string rather than an exception, so callers must check
        // for it.
        return "";
    }



    /**
     * 生成非对称密钥
     * @return
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws NoSuchProviderException
     */
    public static Map<String, String> getAsymmetricKeys()
            throws NoSuchAlgorithmException, IOException,
            NoSuchProviderException {
        // Relies on the provider registered in the static block. The 2048-bit modulus also caps
        // how much one encryptByPriKey call can take, because the RSA cipher here processes a
        // single block.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "BC");
        gen.initialize(2048, new SecureRandom());
        KeyPair keyPair = gen.generateKeyPair();
        PublicKey pubKey = keyPair.getPublic();
        PrivateKey priKey = keyPair.getPrivate();
        // For RSA keys getEncoded gives X.509 SubjectPublicKeyInfo for the public key and PKCS#8
        // for the private key, the same formats getPublicKey and getPrivateKey parse back.
        byte[] pubEncBytes = pubKey.getEncoded();
        byte[] priEncBytes = priKey.getEncoded();
        String pubEncBase64 = Base64.encodeBase64String(pubEncBytes);
        String priEncBase64 = Base64.encodeBase64String(priEncBytes);
        // Callers read the pair by the map keys "privateKey" and "publicKey". The private key
        // leaves as plain Base64, so whoever stores it is responsible for protecting it.
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("privateKey", priEncBase64);
        keys.put("publicKey", pubEncBase64);
        return keys;
    }

    /**
     * 生成非对称密钥(EC)
     * @return
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws NoSuchProviderException
     */
    public static Map<String, String> getAsymmetricKeysEC()
            throws NoSuchAlgorithmException, IOException,
            NoSuchProviderException {
        // 256 selects a 256-bit curve from the provider's defaults. The loaders in this class
        // build keys with an RSA KeyFactory, so these EC strings cannot be fed back through
        // getPublicKey or getPrivateKey.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "BC");
        gen.initialize(256,new SecureRandom());
        KeyPair keyPair = gen.generateKeyPair();
        PublicKey pubKey = keyPair.getPublic();
        PrivateKey priKey = keyPair.getPrivate();
        byte[] pubEncBytes = pubKey.getEncoded();
        byte[] priEncBytes = priKey.getEncoded();
        String pubEncBase64 = Base64.encodeBase64String(pubEncBytes);
        String priEncBase64 = Base64.encodeBase64String(priEncBytes);
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("privateKey", priEncBase64);
        keys.put("publicKey", pubEncBase64);
        return keys;
    }
    /**
     * 获得非对公钥
     *
     * @return
     * @throws IOException
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private static PublicKey getPublicKey(File publicKey) throws IOException,
            InvalidKeySpecException, NoSuchAlgorithmException,
            NoSuchProviderException {
        // Reads the whole file as Base64 text of an X.509-encoded RSA public key, as written by
        // getAsymmetricKeys.
        String pubKeyBase64 = IOUtils.readFile(publicKey);
        byte[] encPubKey = Base64.decodeBase64(pubKeyBase64);
        X509EncodedKeySpec encPubKeySpec = new X509EncodedKeySpec(encPubKey);
        // A non-RSA or corrupt encoding fails here with InvalidKeySpecException.
        PublicKey pubKey = KeyFactory.getInstance("RSA", "BC").generatePublic(
                encPubKeySpec);
        return pubKey;
    }
    /**
     * 获得非对公钥
     *
     *
     * @return
     * @throws IOException
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private static PublicKey getPublicKey(String publicKey) throws IOException,
            InvalidKeySpecException, NoSuchAlgorithmException,
            NoSuchProviderException {
        // Same decode as the File overload, with the Base64 text passed in directly.
        byte[] encPubKey = Base64.decodeBase64(publicKey);
        X509EncodedKeySpec encPubKeySpec = new X509EncodedKeySpec(encPubKey);
        PublicKey pubKey = KeyFactory.getInstance("RSA", "BC").generatePublic(
                encPubKeySpec);
        return pubKey;
    }
    /**
     * 获得非对私钥
     *
     * @return
     * @throws IOException
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private static PrivateKey getPrivateKey(String privateKey) throws IOException,
            InvalidKeySpecException, NoSuchAlgorithmException,
            NoSuchProviderException {
        // Expects Base64 of PKCS#8 bytes, the private-key format getAsymmetricKeys emits.
        byte[] encPriKey = Base64.decodeBase64(privateKey);
        PKCS8EncodedKeySpec encPriKeySpec = new PKCS8EncodedKeySpec(encPriKey);
        PrivateKey priKey = KeyFactory.getInstance("RSA", "BC").generatePrivate(
                encPriKeySpec);
        System.err.println("Get PrivateKey");
        return priKey;
    }
    /**
     * 获得非对私钥
     *
     * @return
     * @throws IOException
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private static PrivateKey getPrivateKey(File privateKey) throws IOException,
            InvalidKeySpecException, NoSuchAlgorithmException,
            NoSuchProviderException {
        String priKeyBase64 = IOUtils.readFile(privateKey);
        byte[] encPriKey = Base64.decodeBase64(priKeyBase64);
        PKCS8EncodedKeySpec encPriKeySpec = new PKCS8EncodedKeySpec(encPriKey);
        PrivateKey priKey = KeyFactory.getInstance("RSA", "BC").generatePrivate(
                encPriKeySpec);
        return priKey;
    }



    /***
     * 公钥加密
     *
     * @param plainData
     * @param pubKey
     * @return
     * @throws Exception
     */
    private static byte[] encryptByPubKey(byte[] plainData, PublicKey pubKey)
            throws Exception {
        // Plain "RSA" leaves mode and padding to the provider. Every RSA cipher in this class uses
        // the same string so the encrypt and decrypt sides agree. doFinal handles one block, so
        // input longer than the key can hold fails with IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        return cipher.doFinal(plainData);
    }

    /**
     * 私钥解密
     *
     * @param cipherData
     * @param priKey
     * @return
     * @throws Exception
     */
    private static byte[] decryptByPriKey(byte[] cipherData, PrivateKey priKey)
            throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, priKey);
        return cipher.doFinal(cipherData);
    }

    /**
     * 私钥加密
     *
     * @param plainData
     * @param priKey
     * @return
     * @throws Exception
     */
    private static byte[] encryptByPriKey(byte[] plainData, PrivateKey priKey)
            throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        // Encrypting with the private key lets anyone holding the matching public key recover the
        // text through decryptByPubKey, so this path shows which key produced the data rather than
        // hiding its content.
        cipher.init(Cipher.ENCRYPT_MODE, priKey);
        return cipher.doFinal(plainData);
    }

    /**
     * Round trip: decryptByPubKey(encryptByPriKey(t, privateFile), publicFile) returns t, because
     * both sides wrap the same RSA cipher in UTF-8 and Base64.
     */
    public static String encryptByPriKey(String sourceText, File priKey)
            throws Exception {
        byte[] sourceBytes = sourceText.getBytes("UTF-8");
        byte[] cipherBytes = encryptByPriKey(sourceBytes,
                getPrivateKey(priKey));
        return Base64.encodeBase64String(cipherBytes);
    }

    /**
     * priKey is the Base64 PKCS#8 text from the "privateKey" entry of getAsymmetricKeys.
     */
    public static String encryptByPriKey(String sourceText, String priKey)
            throws Exception {
        byte[] sourceBytes = sourceText.getBytes("UTF-8");
        System.err.println("sourceBytes:>"+sourceBytes);
        byte[] cipherBytes = encryptByPriKey(sourceBytes,
                getPrivateKey(priKey));
        System.err.println("cipherBytes:"+cipherBytes);
        return Base64.encodeBase64String(cipherBytes);
    }
    /***
     * 公钥解密
     *
     * @param plainData
     * @param pubKey
     * @return
     * @throws Exception
     */
    private static byte[] decryptByPubKey(byte[] plainData, PublicKey pubKey)
            throws Exception {
        // Counterpart of encryptByPriKey(byte[], PrivateKey), built on the same transformation
        // string.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, pubKey);
        return cipher.doFinal(plainData);
    }
    /**
     * pubKey is the Base64 X.509 text from the "publicKey" entry. The recovered bytes are read as
     * UTF-8, matching encryptByPriKey.
     */
    public static String decryptByPubKey(String cipherText,String pubKey)
            throws Exception {
        byte[] cipherBytes = Base64.decodeBase64(cipherText);
        System.err.println(cipherBytes);
        byte[] sourceBytes = decryptByPubKey(cipherBytes, getPublicKey(pubKey));
        return new String(sourceBytes, "UTF-8");
    }

    public static String decryptByPubKey(String cipherText, File pubKey)
            throws Exception {
        byte[] cipherBytes = Base64.decodeBase64(cipherText);
        byte[] sourceBytes = decryptByPubKey(cipherBytes, getPublicKey(pubKey));
        return new String(sourceBytes, "UTF-8");
    }



    /**
     * 生成对称秘钥
     *
     * @return
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static String generateSymmetricKey() throws NoSuchAlgorithmException,
            IOException {
        // A random 128-bit AES key (16 bytes), returned as Base64 text that getAESKey(String)
        // decodes back for encryptSymmetirKey and decryptSymmetirKey.
        KeyGenerator kgtor = KeyGenerator.getInstance("AES");
        kgtor.init(128);
        SecretKey sk = kgtor.generateKey();
        byte[] sks = sk.getEncoded();
        String aesEncBase64 = Base64.encodeBase64String(sks);
        return aesEncBase64;
    }

    /**
     * Deterministic: the same keyElement always gives the same 16-byte key, because deriveKey uses
     * a fixed salt and iteration count. The result is Base64 raw key bytes for getAESKey, not a
     * password for getSecureKey.
     */
    public static String generateSymmetricKey(String keyElement)
            throws NoSuchAlgorithmException, IOException {
        SecretKey sk = deriveKey(keyElement, 128);
        byte[] sks = sk.getEncoded();
        String aesEncBase64 = Base64.encodeBase64String(sks);
        return aesEncBase64;
    }

    // AES-256
    public static String generateSecureKey() throws NoSuchAlgorithmException,
            IOException {
        // A random 256-bit key (32 bytes). The 256-bit helpers such as encryptSecurceKey do not
        // decode this string. getSecureKey treats it as a password and derives a different 32-byte
        // key from it, the same way on both ends.
        KeyGenerator kgtor = KeyGenerator.getInstance("AES");
        kgtor.init(256);
        SecretKey sk = kgtor.generateKey();
        byte[] sks = sk.getEncoded();
        String aesEncBase64 = Base64.encodeBase64String(sks);
        return aesEncBase64;
    }

    /**
     * keyElement is password text, not Base64 key bytes, and equal text gives an equal key on
     * every run.
     */
    public static SecretKey getSecureKey(String keyElement)
            throws NoSuchAlgorithmException, IOException {
        SecretKey sk = deriveKey(keyElement, 256);
        return sk;
    }

    public static SecretKey getSecureKey(File keyElement)
            throws NoSuchAlgorithmException, IOException {
        // Unlike getAESKey(File), the file's text is not Base64-decoded but used whole as the
        // PBKDF2 password, so the key depends on the text exactly as readFile returns it.
        String keyBase64 = IOUtils.readFile(keyElement);
        SecretKey sk = deriveKey(keyBase64, 256);
        return sk;
    }

    /**
     * AES key of keySize bits derived from text (PBKDF2 with HmacSHA256)
     */
    private static SecretKey deriveKey(String keyElement, int keySize)
            throws NoSuchAlgorithmException, IOException {
        // keySize is in bits, so 128 yields a 16-byte key and 256 a 32-byte key. The fixed salt
        // keeps derivation repeatable across processes, and the 65536 iterations make each call
        // slow, a cost paid on every encryption that goes through getSecureKey.
        PBEKeySpec spec = new PBEKeySpec(keyElement.toCharArray(), KEY_SALT, KEY_ITERATIONS, keySize);
        try {
            byte[] encKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(encKey, "AES");
        } catch (InvalidKeySpecException e) {
            // Wraps the spec failure so callers see only the NoSuchAlgorithmException and
            // IOException the signature declares.
            throw new IOException(e);
        }
    }

    /**
     * 获得对称密钥
     *
     * @return
     * @throws IOException
     */
    private static SecretKey getAESKey(File keyFile) throws IOException {
        // The file must hold Base64 of raw AES key bytes, as generateSymmetricKey produces;
        // Cipher.init accepts only 16, 24 or 32 decoded bytes.
        String keyBase64 = IOUtils.readFile(keyFile);
        byte[] encKey = Base64.decodeBase64(keyBase64);
        // If the decoded bytes are empty, SecretKeySpec throws IllegalArgumentException. A wrong
        // non-zero length is caught only later, as InvalidKeyException from Cipher.init.
        SecretKey key = new SecretKeySpec(encKey, "AES");
        return key;
    }

    /**
     * 获得对称密钥
     *
     * @return
     * @throws IOException
     */
    private static SecretKey getAESKey(String keyFile) throws IOException {
        // Same decode as the File form, without reading a file.
        byte[] encKey = Base64.decodeBase64(keyFile);
        SecretKey key = new SecretKeySpec(encKey, "AES");
        return key;
    }

    /**
     * 对称秘钥加密
     * @param sourceByte
     * @param key
     * @return
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    private static byte[] encryptSymmetirKey(byte[] sourceByte,
                                             SecretKey key) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {
        // Uses the bare "AES" transformation string; decryptSymmetirKey uses the same one, so the
        // provider's defaults for mode and padding match on both sides.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] byte_AES = cipher.doFinal(sourceByte);
        return byte_AES;
    }
    /**
     * 增强秘钥加密
     *
     * @param sourceByte
     * @param key
     * @return
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws Exception
     */
    private static byte[] encryptSecureKey(byte[] sourceByte, SecretKey key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException, Exception {
        // Same cipher as encryptSymmetirKey. Only the key differs: here it is usually a 32-byte
        // PBKDF2 key from getSecureKey.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] byte_AES = cipher.doFinal(sourceByte);
        return byte_AES;
    }

    /**
     * The key text goes through getSecureKey, so any string is accepted and stretched to a 256-bit
     * key.
     */
    public static String encryptSecurceKey(String sourceText, String key)
            throws Exception {
        byte[] sourceBytes = sourceText.getBytes("UTF-8");
        byte[] cipherBytes = encryptSecureKey(sourceBytes, getSecureKey(key));
        return Base64.encodeBase64String(cipherBytes);
    }

    /**
     * The key file holds Base64 AES bytes decoded by getAESKey(File); decryptSymmetirKey(String,
     * File) with the same file reverses this.
     */
    public static String encryptSymmetirKey(String sourceText, File key)
            throws Exception {
        byte[] sourceBytes = sourceText.getBytes("UTF-8");
        byte[] cipherBytes = encryptSymmetirKey(sourceBytes, getAESKey(key));
        return Base64.encodeBase64String(cipherBytes);
    }

    /**
     * Pairs with decryptSymmetirKey(String, String) and with the Base64 key from
     * generateSymmetricKey.
     */
    public static String encryptSymmetirKey(String sourceText, String key)
            throws Exception {
        byte[] sourceBytes = sourceText.getBytes("UTF-8");
        byte[] cipherBytes = encryptSymmetirKey(sourceBytes, getAESKey(key));
        return Base64.encodeBase64String(cipherBytes);
    }


    private static byte[] decryptSymmetirKey(byte[] cipherBytes, SecretKey key)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] sourceByte = cipher.doFinal(cipherBytes);

        return sourceByte;
    }

    public static String decryptSymmetirKey(String cipherText, File key)
            throws Exception {
        byte[] cipherBytes = Base64.decodeBase64(cipherText);
        byte[] sourceBytes = decryptSymmetirKey(cipherBytes, getAESKey(key));
        // The plaintext bytes are decoded as UTF-8, matching the encryption side.
        return new String(sourceBytes, "UTF-8");
    }

    public static String decryptSymmetirKey(String cipherText, String key)
            throws Exception {
        byte[] cipherBytes = Base64.decodeBase64(cipherText);
        byte[] sourceBytes = decryptSymmetirKey(cipherBytes, getAESKey(key));
        return new String(sourceBytes, "UTF-8");
    }

    /**
     * 客户端加密
     *
     * @param sourceText
     * @param key
     * @return
     * @throws Exception
     */
    public static String encryptSecureityByClient(String sourceText, File key)
            throws Exception {
        // The key file's text is the PBKDF2 password. If the file holds the string
        // dispersionSecurKey(deviceCode, masterFile) returns, and readFile returns it unchanged,
        // the derived key equals the one encryptSecureityByService builds.
        byte[] sourceBytes = sourceText.getBytes("UTF-8");
        byte[] cipherBytes = encryptSecureKey(sourceBytes, getSecureKey(key));
        return Base64.encodeBase64String(cipherBytes);
    }
    /**
     * 客户端加密
     *
     * @param sourceText
     * @param key
     * @return
     * @throws Exception
     */
    public static String encryptSecureityByClient(String sourceText, String key)
            throws Exception {
        // With key set to getDeceKeyToClient(deviceCode, masterKeyText), this call matches the
        // second digitalDigest call in encryptSecureityByService(sourceText, deviceCode,
        // masterKeyText), so device and service compute the same output.
        String cipherText = DataSignature.digitalDigest(key, sourceText);
        return cipherText;
    }
    /**
     * 服务端加密
     *
     * @param sourceText
     * @param deviceCode
     * @param key
     * @return
     * @throws Exception
     */
    public static String encryptSecureityByService(String sourceText,
                                                   String deviceCode, File key) throws Exception {
        // Derives the device key string from the master file and device code, then stretches it
        // again through getSecureKey. This mirrors encryptSecureityByClient(String, File) on a
        // device whose key file holds that string.
        String deviceKeys = dispersionSecurKey(deviceCode, key);
        byte[] sourceBytes = sourceText.getBytes("UTF-8");
        byte[] cipherBytes = encryptSecureKey(sourceBytes,
                getSecureKey(deviceKeys));
        return Base64.encodeBase64String(cipherBytes);
    }
    /**
     * 服务端加密
     *
     * @param sourceText
     * @param deviceCode
     * @param key
     * @return
     * @throws Exception
     */
    public static String encryptSecureityByService(String sourceText,
                                                   String deviceCode, String key) throws Exception {
        // The first call repeats dispersionSecurKey(String, String); the second applies that
        // device value to the text.
        String deviceKeys = DataSignature.digitalDigest(key,deviceCode);
        String cipherText =DataSignature.digitalDigest(deviceKeys,sourceText);
        return cipherText;
    }
    /**
     * 设备密钥
     *
     * @param deviceCode
     * @param majorKey
     * @return
     * @throws IOException
     */
    public static String dispersionSecurKey(String deviceCode, String majorKey)
            throws IOException {
        String keyData = "";
        try {
            // Same call as getDeceKeyToClient(String, String), but a failure is logged instead of
            // printed before being rethrown.
            keyData = DataSignature
                    .digitalDigest(majorKey, deviceCode);
        } catch (Exception e) {
            log.error("occur excepton ", e);
            throw new IOException(e);
        }

        return keyData;
    }
    /**
     * 设备密钥
     *
     * @param deviceCode
     * @param majorKey
     * @return
     * @throws IOException
     */
    public static String dispersionSecurKey(String deviceCode, File majorKey)
            throws IOException {
        String keyData = "";
        // The master file text goes unchanged, without Base64 decoding, to digitalSignatureHSHA,
        // while the String overload uses digitalDigest. The two overloads therefore are not
        // interchangeable for the same key material.
        String keyBase64 = IOUtils.readFile(majorKey);
        try {
            keyData = DataSignature.digitalSignatureHSHA(keyBase64, deviceCode);
        } catch (Exception e) {
            log.error("occur excepton ", e);
            throw new IOException(e);
        }
        SecretKey key = null;
        try {
            // The signature output serves as PBKDF2 password text and yields a 32-byte key.
            key = getSecureKey(keyData);
        } catch (NoSuchAlgorithmException e) {
            log.error("occur excepton ", e);
            throw new IOException(e);
        }
        byte[] keys = key.getEncoded();
        // Returns Base64 of those 32 bytes. encryptSecureityByService passes this string back into
        // getSecureKey, so it is derived a second time before use.
        String deceEncBase64 = Base64.encodeBase64String(keys);
        return deceEncBase64;
    }

}
