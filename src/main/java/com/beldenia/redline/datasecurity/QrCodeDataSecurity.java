/*
 * Turns QR ticket data into encrypted strings and back, using ciphers built once from Base64 key
 * text and stored by name in four maps: RSA private-key ciphers for encrypting, RSA public-key
 * ciphers for decrypting, and paired AES encrypt and decrypt ciphers for offline keys. Keys arrive
 * through the constructor, the add methods or the setters, and each add replaces any cipher
 * already held under that name. Two data shapes are handled: QrCodeData becomes a text string
 * prefixed with run model and key version, while QrCodeDataLocal becomes a packed binary image
 * carrying a model-and-version byte. The map-taking overloads use that version to pick the cipher
 * from the map they are given.
 */
package com.beldenia.redline.datasecurity;

import com.beldenia.redline.basecode.Base64;
import com.beldenia.redline.exception.KmsException;
import com.beldenia.redline.exception.KmsExceptionMessage;
import com.beldenia.redline.kmsmodule.AbstractKey;
import com.beldenia.redline.kmsutils.BaseDataUtils;
import com.beldenia.redline.kmsutils.QrDataUtil;
import com.beldenia.redline.kmsutils.StringUtils;
import com.beldenia.redline.logger.Logger;
import com.beldenia.redline.logger.LoggerFactory;
import com.beldenia.redline.qrcodedata.QrCodeData;
import com.beldenia.redline.qrcodedata.QrCodeDataLocal;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class QrCodeDataSecurity extends AbstractKey {

    private static Logger log = LoggerFactory.getLogger(QrCodeDataSecurity.class);

    /**
     * Each entry is a Cipher built by getPrivateKey, so a name whose key failed to parse can map
     * to null.
     */
    private HashMap<String, Cipher> privateKey = new HashMap<>();
    private HashMap<String, Cipher> publicKey = new HashMap<>();
    /**
     * Offline keys come in pairs: one name in offlineEncKey and offlineDecKey refers to the same
     * AES key, initialized for encryption and for decryption respectively.
     */
    private HashMap<String, Cipher> offlineEncKey = new HashMap<>();
    private HashMap<String, Cipher> offlineDecKey = new HashMap<>();

    /**
     * Any of the three maps may be null, and that group then stays empty; a bad key is logged by
     * the builder, not thrown, so construction itself does not fail on it.
     */
    public QrCodeDataSecurity(HashMap<String, String> privateKeys, HashMap<String, String> publicKeys, HashMap<String, String> offlineKeys) {
        if (privateKeys != null) {
            for (String key : privateKeys.keySet()) {
                privateKey.put(key, getPrivateKey(privateKeys.get(key)));
            }
        }
        if (publicKeys != null) {
            for (String key : publicKeys.keySet()) {
                publicKey.put(key, getPublicKey(publicKeys.get(key)));
            }
        }
        if (offlineKeys != null) {
            for (String key : offlineKeys.keySet()) {
                // Both loops walk the same key set, so every offline name ends up in both maps.
                offlineEncKey.put(key, getOfflineEncKey(offlineKeys.get(key)));
            }
            for (String key : offlineKeys.keySet()) {
                offlineDecKey.put(key, getOfflineDecKey(offlineKeys.get(key)));
            }
        }
    }

    /**
     * Leaves all four maps empty; keys come later through the add methods or setters.
     */
    public QrCodeDataSecurity() {
    }

    /**
     * Returns true whenever the argument is non-null, even if some entries failed to parse and
     * were stored as null.
     */
    public boolean addPrivateKey(HashMap<String, String> privateKeys) {
        if (privateKeys != null) {
            for (String key : privateKeys.keySet()) {
                privateKey.put(key, getPrivateKey(privateKeys.get(key)));
            }
            return true;
        }
        return false;
    }

    public boolean addPublicKey(HashMap<String, String> publicKeys) {
        if (publicKeys != null) {
            for (String key : publicKeys.keySet()) {
                publicKey.put(key, getPublicKey(publicKeys.get(key)));
            }
            return true;
        }
        return false;
    }

    public boolean addOfflineKey(HashMap<String, String> offlineKeys) {
        if (offlineKeys != null) {
            for (String key : offlineKeys.keySet()) {
                offlineEncKey.put(key, getOfflineEncKey(offlineKeys.get(key)));
            }
            for (String key : offlineKeys.keySet()) {
                offlineDecKey.put(key, getOfflineDecKey(offlineKeys.get(key)));
            }
            return true;
        }
        return false;
    }

    static {
        // Registers Bouncy Castle once per class load, which must happen before the key factories
        // below request the "BC" provider; a static block runs before any static method, so the
        // order holds.
        Security.addProvider(new BouncyCastleProvider());
    }


    /**
     * 获取密钥对象
     *
     * @param privateKey
     * @return
     */
    private static Cipher getPrivateKey(String privateKey) {
        byte[] encPriKey = Base64.decodeBase64(privateKey);
        PKCS8EncodedKeySpec encPriKeySpec = new PKCS8EncodedKeySpec(encPriKey);
        PrivateKey priKey = null;
        Cipher cipher = null;

        try {
            // The PKCS#8 bytes are parsed by the Bouncy Castle RSA factory, while the Cipher comes
            // from the default provider list.
            priKey = KeyFactory.getInstance("RSA", "BC").generatePrivate(encPriKeySpec);
            cipher = Cipher.getInstance("RSA");
            // A private key in ENCRYPT_MODE pairs with getPublicKey's public key in DECRYPT_MODE,
            // so text encrypted here is read back with the matching public key.
            cipher.init(Cipher.ENCRYPT_MODE, priKey);
            // An empty doFinal completes one operation on no input; a JCE cipher returns to its
            // initialized state after doFinal, so the stored instance stays usable for later
            // calls.
            cipher.doFinal();
        } catch (Exception e) {
            // Any failure is only logged: the result is null if getInstance failed, or an
            // uninitialized cipher if init failed.
            log.error(e.getMessage());
        }
        return cipher;
    }

    /**
     * 获取密钥对象
     *
     * @param publicKey
     * @return
     */
    private static Cipher getPublicKey(String publicKey) {
        byte[] encPubKey = Base64.decodeBase64(publicKey);
        X509EncodedKeySpec encPubKeySpec = new X509EncodedKeySpec(encPubKey);

        PublicKey pubKey = null;
        Cipher cipher = null;
        try {
            pubKey = KeyFactory.getInstance("RSA", "BC").generatePublic(encPubKeySpec);
            cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, pubKey);
            cipher.doFinal();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return cipher;
    }

    /**
     * 获取密钥对象
     *
     * @param offlineKey
     * @return
     */
    private static Cipher getOfflineEncKey(String offlineKey) {
        Cipher cipher = null;

        byte[] encKey = Base64.decodeBase64(offlineKey);
        // SecretKeySpec takes any byte length; a length AES rejects only surfaces when init
        // throws, which is then logged and the cipher still returned.
        SecretKey key = new SecretKeySpec(encKey, "AES");
        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.doFinal();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return cipher;
    }

    /**
     * 获取密钥对象
     *
     * @param offlineKey
     * @return
     */
    private static Cipher getOfflineDecKey(String offlineKey) {
        Cipher cipher = null;
        byte[] encKey = Base64.decodeBase64(offlineKey);
        SecretKey key = new SecretKeySpec(encKey, "AES");
        try {
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            cipher.doFinal();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return cipher;
    }

    /**
     * 生成二维码密文,用私钥加密
     *
     * @param qrCodeData
     * @param cipher
     * @return
     * @throws Exception
     */
    public String encryptByPriKey(QrCodeData qrCodeData, Cipher cipher) throws Exception {
        String sourceText = QrDataUtil.toString(qrCodeData);
        // Blank text and text longer than 31 characters are rejected before encryption, e.g. a
        // 32-character serialization throws KYS006.
        if (StringUtils.isBlank(sourceText) || sourceText.length() > 31) {
            throw new KmsException(KmsExceptionMessage.KYS006);
        }
        byte[] sourceBytes = sourceText.getBytes("UTF-8");

        try {
            byte[] cipherBytes = cipher.doFinal(sourceBytes);
            // The result is runModel, then keyVersion, then the transcoded Base64 of the
            // ciphertext, then the expiry text computed from business, expiration and travel
            // times.
            return qrCodeData.getRunModel() + qrCodeData.getKeyVersion() + BaseDataUtils.ciphertextTranscoding(Base64.encodeBase64String(cipherBytes)) + QrDataUtil.getExpiredTime(qrCodeData.getBusinessTime(), qrCodeData.getExpirationTime(), qrCodeData.getTravelTime());
        } catch (Exception e) {
            log.error("occur excepton ", e);
            // Any cipher failure, including a null or uninitialized cipher, is reported as KYS005
            // with the original logged.
            throw new KmsException(KmsExceptionMessage.KYS005);
        }
    }

    /**
     * 二维码密文解密,用公钥解密
     *
     * @param cipherText
     * @param cipher
     * @return
     * @throws Exception
     */
    public QrCodeData decryptByPubKey(String cipherText, Cipher cipher) throws Exception {

        if (StringUtils.isNotBlank(cipherText)) {

            // The whole cipherText goes through ciphertextReduction before Base64 decoding, so it
            // must be in the form that method accepts.
            byte[] cipherBytes = Base64.decodeBase64(BaseDataUtils.ciphertextReduction(cipherText));
            try {
                byte[] sourceBytes = cipher.doFinal(cipherBytes);
                return QrDataUtil.toObject(new String(sourceBytes, "UTF-8"));
            } catch (Exception e) {
                log.error("occur excepton ", e);
                // Blank input and any decryption or parsing failure both end in KYS004.
                throw new KmsException(KmsExceptionMessage.KYS004);
            }
        } else {
            throw new KmsException(KmsExceptionMessage.KYS004);
        }
    }


    /**
     * 生成二维码密文,用线下加密密钥加密
     *
     * @param qrCodeData
     * @param cipher
     * @return
     * @throws Exception
     */
    public String encryptByOfflineKey(QrCodeData qrCodeData, Cipher cipher) throws Exception {
        // Same steps as encryptByPriKey; only the cipher passed in decides which algorithm is
        // used.
        String sourceText = QrDataUtil.toString(qrCodeData);
        if (StringUtils.isBlank(sourceText) || sourceText.length() > 31) {
            throw new KmsException(KmsExceptionMessage.KYS006);
        }
        byte[] sourceBytes = sourceText.getBytes("UTF-8");

        try {
            byte[] cipherBytes = cipher.doFinal(sourceBytes);
            return qrCodeData.getRunModel() + qrCodeData.getKeyVersion() + BaseDataUtils.ciphertextTranscoding(Base64.encodeBase64String(cipherBytes)) + QrDataUtil.getExpiredTime(qrCodeData.getBusinessTime(), qrCodeData.getExpirationTime(), qrCodeData.getTravelTime());
        } catch (Exception e) {
            log.error("occur excepton ", e);
            throw new KmsException(KmsExceptionMessage.KYS005);
        }
    }

    /**
     * 二维码密文解密,用线下解密密钥解密
     *
     * @param cipherText
     * @param cipher
     * @return
     * @throws Exception
     */
    public QrCodeData decryptByOfflineKey(String cipherText, Cipher cipher) throws Exception {

        if (StringUtils.isNotBlank(cipherText)) {

            byte[] cipherBytes = Base64.decodeBase64(BaseDataUtils.ciphertextReduction(cipherText));
            try {
                byte[] sourceBytes = cipher.doFinal(cipherBytes);
                return QrDataUtil.toObject(new String(sourceBytes, "UTF-8"));
            } catch (Exception e) {
                log.error("occur excepton ", e);
                throw new KmsException(KmsExceptionMessage.KYS004);
            }
        } else {
            throw new KmsException(KmsExceptionMessage.KYS004);
        }
    }


    /**
     * The getters return the live maps, so changes made through them alter this object's keys.
     */
    public HashMap<String, Cipher> getPrivateKey() {
        return privateKey;
    }

    /**
     * Replaces the whole map, dropping ciphers added earlier.
     */
    public void setPrivateKey(HashMap<String, Cipher> privateKey) {
        this.privateKey = privateKey;
    }

    public HashMap<String, Cipher> getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(HashMap<String, Cipher> publicKey) {
        this.publicKey = publicKey;
    }

    public HashMap<String, Cipher> getOfflineEncKey() {
        return offlineEncKey;
    }

    public void setOfflineEncKey(HashMap<String, Cipher> offlineEncKey) {
        this.offlineEncKey = offlineEncKey;
    }

    public HashMap<String, Cipher> getOfflineDecKey() {
        return offlineDecKey;
    }

    public void setOfflineDecKey(HashMap<String, Cipher> offlineDecKey) {
        this.offlineDecKey = offlineDecKey;
    }

    /**
     * Uses the cipher given by the caller directly, with no key-version lookup.
     */
    public String encryptQrData(QrCodeDataLocal qrCodeDataLocal, Cipher cipher) throws Exception {
        // validateObject's return value replaces the argument, and all later steps use that
        // returned object.
        qrCodeDataLocal = QrDataUtil.validateObject(qrCodeDataLocal);
        if (!QrDataUtil.checkLength(qrCodeDataLocal)) {
            log.error("KMS0001-The data is incorrect, please check it. " + qrCodeDataLocal.toString());
            throw new KmsException(KmsExceptionMessage.KYS006);
        }
        log.debug("加密对象 qrCodeDataLocal:>" + qrCodeDataLocal.toString());
        // Run model and key version are packed into one byte that stays outside the ciphertext, so
        // a reader can see the version before decrypting.
        byte versionAndModel = QrDataUtil.getQrCodeModelAndKeyVersion(qrCodeDataLocal);
        byte[] encryptByts = QrDataUtil.getEncryptedData(qrCodeDataLocal);

        try {
            byte[] result = cipher.doFinal(encryptByts);
            byte[] qrImageData = QrDataUtil.componentQrCodeData(result, versionAndModel);
            // The Base64 string wraps the binary image; decryptQrData takes the raw bytes, so
            // callers decode it first.
            return Base64.encodeBase64String(qrImageData);
        } catch (Exception e) {
            log.error("occur excepton ", e);
            throw new KmsException(KmsExceptionMessage.KYS005);
        }
    }

    public String encryptQrData(QrCodeDataLocal qrCodeDataLocal, HashMap<String, Cipher> ciphers) throws KmsException {
        qrCodeDataLocal = QrDataUtil.validateObject(qrCodeDataLocal);
        if (!QrDataUtil.checkLength(qrCodeDataLocal)) {
            log.error("KMS0001-The data is incorrect, please check it. " + qrCodeDataLocal.toString());
            throw new KmsException(KmsExceptionMessage.KYS006);
        }
        Cipher cipher = null;
        log.debug("加密对象 qrCodeDataLocal:>" + qrCodeDataLocal.toString());
        // Lookup first uses the version exactly as stored, then its integer form: e.g. "03"
        // misses, Integer.valueOf gives 3, and key "3" is tried.
        if (ciphers.get(qrCodeDataLocal.getKeyVersion()) != null) {
            cipher = ciphers.get(qrCodeDataLocal.getKeyVersion());
        } else {
            // A version that is not a decimal integer makes Integer.valueOf throw
            // NumberFormatException, which is not caught here.
            int versionInt = Integer.valueOf(qrCodeDataLocal.getKeyVersion());
            if (ciphers.get(String.valueOf(versionInt)) == null) {
                log.error("当前系统未有该版本的密钥信息【" + qrCodeDataLocal.getKeyVersion() + "】");
                // No cipher under either form of the version ends in KYS007.
                throw new KmsException(KmsExceptionMessage.KYS007);
            } else {
                cipher = ciphers.get(String.valueOf(versionInt));
            }
        }
        if (cipher == null) {
            log.error("当前系统未有解密该二维码的密钥或者密钥已过期或者二维码数据非AFC标准乘车二维码【" + qrCodeDataLocal.getKeyVersion() + "】");
            throw new KmsException(KmsExceptionMessage.KYS007);
        }
        byte versionAndModel = QrDataUtil.getQrCodeModelAndKeyVersion(qrCodeDataLocal);
        byte[] encryptByts = QrDataUtil.getEncryptedData(qrCodeDataLocal);
        try {
            byte[] result = cipher.doFinal(encryptByts);
            byte[] qrImageData = QrDataUtil.componentQrCodeData(result, versionAndModel);
            return Base64.encodeBase64String(qrImageData);
        } catch (Exception e) {
            log.error("occur excepton ", e);
            throw new KmsException(KmsExceptionMessage.KYS005);
        }
    }

    /*
     获取qr的运行模式和密钥版本
     */
    public List<String> getModelAndVersion(byte[] qrImageData) {
        return QrDataUtil.getQrCodeModelAndKeyVersion(qrImageData);
    }


    public QrCodeDataLocal decryptQrData(byte[] qrImageData, Cipher cipher) throws Exception {
        log.debug("qrImageData.length:" + qrImageData.length + "");
        // Input whose length fails checkLength is rejected with KYS003 before any decryption.
        if (!QrDataUtil.checkLength(qrImageData)) {
            log.error("二维码长度不符，非正常纸质票二维码");
            throw new KmsException(KmsExceptionMessage.KYS003);
        }
        // getEncryptBytes gives only the encrypted section, while run model and key version are
        // read from the unencrypted part of the same bytes.
        byte[] enrypts = QrDataUtil.getEncryptBytes(qrImageData);
        List<String> modelAndVersion = getModelAndVersion(qrImageData);
        try {
            byte[] resultDe = cipher.doFinal(enrypts);
            QrCodeDataLocal qrCodeDataLocal = QrDataUtil.restoreObject(resultDe);
            // The decrypted payload does not supply these two fields here; they are copied from
            // the unencrypted header values.
            qrCodeDataLocal.setRunModel(modelAndVersion.get(0));
            qrCodeDataLocal.setKeyVersion(modelAndVersion.get(1));
            return qrCodeDataLocal;
        } catch (Exception e) {
            log.error("occur excepton ", e);
            throw new KmsException(KmsExceptionMessage.KYS004);
        }
    }

    /**
     * Picks the decryption cipher from the map by the key version read from the image, with the
     * same exact-then-integer lookup as the encrypting overload.
     */
    public QrCodeDataLocal decryptQrData(byte[] qrImageData, HashMap<String, Cipher> ciphers) throws KmsException {

        log.debug("qrImageData.length:" + qrImageData.length + "");
        if (!QrDataUtil.checkLength(qrImageData)) {
            log.error("二维码长度不符，非正常纸质票二维码");
            throw new KmsException(KmsExceptionMessage.KYS003);
        }
        Cipher cipher = null;

        byte[] enrypts = QrDataUtil.getEncryptBytes(qrImageData);
        List<String> modelAndVersion = getModelAndVersion(qrImageData);

        // e.g. a header version "07" missing from the map falls back to key "7"; a non-numeric
        // version throws NumberFormatException, which escapes the declared KmsException.
        if (ciphers.get(modelAndVersion.get(1)) != null) {
            cipher = ciphers.get(modelAndVersion.get(1));
        } else {
            int versionInt = Integer.valueOf(modelAndVersion.get(1));
            if (ciphers.get(String.valueOf(versionInt)) == null) {
                log.error("当前系统未有解密该二维码的密钥或者密钥已过期或者二维码数据非AFC标准乘车二维码【" + modelAndVersion.get(1) + "】");
                // A version with no cipher under either form ends in KYS002.
                throw new KmsException(KmsExceptionMessage.KYS002);
            } else {
                cipher = ciphers.get(String.valueOf(versionInt));
            }
        }
        if (cipher == null) {
            log.error("当前系统未有解密该二维码的密钥或者密钥已过期或者二维码数据非AFC标准乘车二维码【" + modelAndVersion.get(1) + "】");
            throw new KmsException(KmsExceptionMessage.KYS002);
        }
        try {
            byte[] resultDe = cipher.doFinal(enrypts);
            QrCodeDataLocal qrCodeDataLocal = QrDataUtil.restoreObject(resultDe);
            qrCodeDataLocal.setRunModel(modelAndVersion.get(0));
            qrCodeDataLocal.setKeyVersion(modelAndVersion.get(1));
            return qrCodeDataLocal;
        } catch (Exception e) {
            // Any failure while decrypting or rebuilding the object becomes KYS004.
            throw new KmsException(KmsExceptionMessage.KYS004);
        }

    }
}
