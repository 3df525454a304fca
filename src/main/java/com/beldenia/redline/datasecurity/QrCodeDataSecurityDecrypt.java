/*
 * Decrypts RSA-encrypted QR payloads with public keys, keeping one decrypt-mode Cipher per key
 * version in a map. Base64 public keys come in through the constructor or addPublicKey, and
 * getPublicKey turns each one into a cipher. The decryptQrData overloads check the raw QR bytes
 * through QrDataUtil and take the encrypted part and the run-model/key-version pair from them.
 * They then decrypt and stamp that pair onto the restored QrCodeDataLocal. decryptByPubKey handles
 * a Base64 text form instead.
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
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 该类实现了 二维码 RSA公钥解密 公开调用。
 *
 */
public class QrCodeDataSecurityDecrypt extends AbstractKey {

    private static Logger log = LoggerFactory.getLogger(QrCodeDataSecurityDecrypt.class);

    static {
        // Registers the BouncyCastle provider once, when the class loads, so the "BC" provider
        // named in getPublicKey's KeyFactory lookup can be found.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 已/待加载的 公钥集合
     */
    private HashMap<String, Cipher> publicKey = new HashMap<String, Cipher>();



    /**
     * 传入 公钥集合（版本 -> Base64公钥），为每个公钥生成解密密码器
     *
     */
    public QrCodeDataSecurityDecrypt(HashMap<String, String> publicKeys) {

        // A null map leaves the instance with no keys. Each entry becomes one cipher under the
        // same version key, even when getPublicKey could not build it fully.
        if (publicKeys != null) {
            for (String key : publicKeys.keySet()) {
                publicKey.put(key, getPublicKey(publicKeys.get(key)));
            }
        }
    }

    /**
     * 不传入密钥信息
     */
    public QrCodeDataSecurityDecrypt() {
    }

    /**
     * An existing version is overwritten by the new cipher. The method returns false only for a
     * null map, and true does not mean every key was valid, because getPublicKey logs failures
     * instead of throwing.
     */
    public boolean addPublicKey(HashMap<String, String> publicKeys) {

        if (publicKeys != null) {
            for (String key : publicKeys.keySet()) {
                publicKey.put(key, getPublicKey(publicKeys.get(key)));
            }
            return true;
        } else {
            return false ;
        }

    }

    /**
     * 通过支持BC算法的KeyFactory生成公钥
     * @param publicKey
     * @return
     */
    private Cipher getPublicKey(String publicKey) {
        // The Base64 text decodes to X.509-encoded key bytes, and BouncyCastle builds an RSA
        // public key from them. If any step throws, only the message is logged and the cipher is
        // returned as it stood: null if Cipher.getInstance never completed.
        byte[] encPubKey = Base64.decodeBase64(publicKey);
        X509EncodedKeySpec encPubKeySpec = new X509EncodedKeySpec(encPubKey);
        PublicKey pubKey = null;
        Cipher cipher = null;
        try {
            pubKey = KeyFactory.getInstance("RSA", "BC").generatePublic(encPubKeySpec);
            cipher = Cipher.getInstance("RSA"); // 创建密码器
            cipher.init(Cipher.DECRYPT_MODE, pubKey);
            cipher.doFinal();
        } catch (Exception e) {
            log.error(e.getMessage());
        }


        return cipher;

    }

    /**
     * 公钥解密
     * @param cipherText 待解密内容
     * @param cipher     传入(公钥)密码器（执解密操作）
     * @return
     * @throws Exception
     */

    public QrCodeData decryptByPubKey(String cipherText, Cipher cipher) throws Exception {

        String sourceText = "";
        // Blank input and any decoding, decryption or parsing failure all end in the same
        // Exception, whose message echoes the given text; the cause is only logged.
        if (StringUtils.isNotBlank(cipherText)) {
            // The text passes through BaseDataUtils.ciphertextReduction first and is only then
            // Base64-decoded.
            byte[] cipherBytes = Base64.decodeBase64(BaseDataUtils.ciphertextReduction(cipherText));
            try {
                byte[] sourceBytes = cipher.doFinal(cipherBytes);
                sourceText = new String(sourceBytes, "UTF-8");
                return QrDataUtil.toObject(sourceText);
            } catch (Exception e) {
                log.error(e.getMessage());
                throw new Exception("Encrypted data is wrong, please check![" + cipherText + "]");
            }
        } else {
            throw new Exception("Encrypted data is wrong, please check![" + cipherText + "]");
        }

    }

    /**
     * Returns the live map itself, so changes the caller makes act directly on this instance's
     * keys.
     */
    public HashMap<String, Cipher> getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(HashMap<String, Cipher> publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * 获取二维码数据内容   含  运营模式和公钥版本。
     *
     * @param qrImageData
     * @return
     */
    public List<String> getModelAndVersion(byte[] qrImageData) {
        return QrDataUtil.getQrCodeModelAndKeyVersion(qrImageData);
    }

    /**
     * 解密二维码信息  返回的 二维码 内包含 运营模式和公钥版本。
     *
     * @param qrImageData
     * @param cipher      密码器 包含 公钥
     * @return
     * @throws Exception
     */
    public QrCodeDataLocal decryptQrData(byte[] qrImageData, Cipher cipher) throws Exception {

        log.debug("qrImageData.length:" + qrImageData.length + "");
        // A length mismatch here fails with a plain Exception, while the map-based overload raises
        // KmsException KYS003 for the same case.
        if (!QrDataUtil.checkLength(qrImageData)) {
            log.error("二维码长度不符，非正常纸质票二维码");
            throw new Exception("KMS0002-QR code length does not match, abnormal paper ticket QR code");
        }
        byte[] enrypts = QrDataUtil.getEncryptBytes(qrImageData);
        List<String> modelAndVersion = getModelAndVersion(qrImageData);
        try {
            byte[] resultDe = cipher.doFinal(enrypts);

            QrCodeDataLocal qrCodeDataLocal = QrDataUtil.restoreObject(resultDe);
            // Index 0 is the run model and index 1 the key version, read straight from the raw QR
            // bytes rather than from the decrypted payload.
            qrCodeDataLocal.setRunModel(modelAndVersion.get(0));
            qrCodeDataLocal.setKeyVersion(modelAndVersion.get(1));

            return qrCodeDataLocal;
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new Exception("Error decrypting data");
        }

    }

    /**
     * 按二维码中的公钥版本 获取密钥解密 待解析二维码。
     * @param qrImageData
     * @param ciphers
     * @return
     * @throws KmsException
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
        // The version is first matched exactly, then as a number without leading zeros: "007" with
        // no "007" entry retries as "7". A non-numeric version makes Integer.valueOf throw
        // NumberFormatException instead of KmsException.
        if (ciphers.get(modelAndVersion.get(1)) != null) {
            cipher = ciphers.get(modelAndVersion.get(1));
        } else {
            // 版本号去掉前导零后再查找一次
            int versionInt = Integer.valueOf(modelAndVersion.get(1));
            if (ciphers.get(String.valueOf(versionInt)) != null) {
                cipher = ciphers.get(String.valueOf(versionInt));
            } else {
                log.error("当前系统未有解密该二维码的密钥或者密钥已过期或者二维码数据非AFC标准乘车二维码【" + modelAndVersion.get(1) + "】");
                throw new KmsException(KmsExceptionMessage.KYS002);
            }
        }

        if (cipher == null) {
            log.error("当前系统未有解密该二维码的密钥或者密钥已过期或者二维码数据非AFC标准乘车二维码【" + modelAndVersion.get(1) + "】");
            throw new KmsException(KmsExceptionMessage.KYS002);
        }

        try {
            // Failures in decryption, restoreObject or the setters are all reported as KYS004, and
            // the cause is only logged.
            byte[] resultDe = cipher.doFinal(enrypts);

            QrCodeDataLocal qrCodeDataLocal = QrDataUtil.restoreObject(resultDe);
            qrCodeDataLocal.setRunModel(modelAndVersion.get(0));
            qrCodeDataLocal.setKeyVersion(modelAndVersion.get(1));

            return qrCodeDataLocal;
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new KmsException(KmsExceptionMessage.KYS004);
        }

    }



}
