/*
 * Static, deprecated helpers turn a QrCodeData into a QR text string and back, using KeySecurity
 * for either private/public-key (online) or symmetric (outline) encryption. Each encryptor
 * serialises the object with QrDataUtil.toString, refuses blank text or text over 31 characters,
 * and encrypts it. It then joins run model, key version, cipher text and an expiry value with no
 * separator. Each decryptor refuses blank input, decrypts, and parses the result with
 * QrDataUtil.toObject. Variants taking a String key add a BaseDataUtils step and File variants do
 * not; most methods return null on failure, but some throw.
 */
package com.beldenia.redline.datasecurity;

import com.beldenia.redline.keymanagement.KeySecurity;
import com.beldenia.redline.kmsmodule.AbstractKey;
import com.beldenia.redline.kmsutils.BaseDataUtils;
import com.beldenia.redline.kmsutils.QrDataUtil;
import com.beldenia.redline.kmsutils.StringUtils;
import com.beldenia.redline.logger.Logger;
import com.beldenia.redline.logger.LoggerFactory;
import com.beldenia.redline.qrcodedata.QrCodeData;

import java.io.File;

/**
 * 该类实现了 二维码 RSA加密、解密 及对称加密、解密 一体化公开调用。
 *
 */
@Deprecated
public class QrCodeSecurity extends AbstractKey {

    private static Logger log = LoggerFactory.getLogger(QrCodeSecurity.class);

    /**
     * 线上加密 方法 传入待加密 加密对象QrCodeData（未做base64转码，方便json数据下传）
     *
     * @param qrCodeData
     * @param privateKey
     * @return
     */
    @Deprecated
    public static String onlineEncryption(QrCodeData qrCodeData, File privateKey) {

        String cipherText = "";
        String sourceText = QrDataUtil.toString(qrCodeData);
        // The limit applies to String.length(): serialised text of 32 characters is refused and 31
        // is accepted. In this overload, refusal and encryption errors both give null.
        if (StringUtils.isBlank(sourceText) || sourceText.length() > 31) {
            return null;
        }
        try {
            cipherText = KeySecurity.encryptByPriKey(sourceText, privateKey);
            // The output is run model, then key version, then cipher text, then
            // getExpiredTime(business, expiration, travel time). This File variant appends the
            // KeySecurity output without transcoding.
            return qrCodeData.getRunModel() + qrCodeData.getKeyVersion() + cipherText + QrDataUtil
                    .getExpiredTime(qrCodeData.getBusinessTime(), qrCodeData.getExpirationTime(), qrCodeData.getTravelTime()); // 加密成功，返回加密数据
        } catch (Exception e) {
            log.error("occur excepton ", e);
            return null;
        }
    }

    /**
     * 线上加密 传入待加密 加密私钥 传入待加密 加密对象QrCodeData，拼接运营模式和公钥版本数据
     *
     * @param qrCodeData
     * @param privateKey
     * @return
     */
    @Deprecated
    public static String onlineEncryption(QrCodeData qrCodeData, String privateKey) throws Exception {

        String cipherText = "";
        String sourceText = QrDataUtil.toString(qrCodeData);
        // Unlike the File overload, this one throws instead of returning null, both for over-long
        // text and for encryption failures, and the message embeds qrCodeData.toString().
        if (StringUtils.isBlank(sourceText) || sourceText.length() > 31) {
            throw new Exception("Encrypted data is wrong, please check![" + qrCodeData.toString() + "]");
        }
        try {
            cipherText = KeySecurity.encryptByPriKey(sourceText, privateKey);
            log.error("cipherText:"+cipherText);
            // The String-key encryptors transcode the KeySecurity output before concatenating it,
            // and the String-key decryptors run ciphertextReduction on their input.
            cipherText = BaseDataUtils.ciphertextTranscoding(cipherText);
            log.error("cipherText:"+cipherText);

            return qrCodeData.getRunModel() + qrCodeData.getKeyVersion() + cipherText + QrDataUtil
                    .getExpiredTime(qrCodeData.getBusinessTime(), qrCodeData.getExpirationTime(), qrCodeData.getTravelTime()); // 加密成功，返回加密数据
        } catch (Exception e) {
            log.error("occur excepton ", e);
            throw new Exception("Encrypted data is wrong, please check![" + qrCodeData.toString() + "]");
        }
    }

    /**
     * 线上解密 传入待解密 解密公钥文件 传入待解密 密文（未做base64转码）
     *
     * @param cipherText
     * @param publicKey
     * @return
     * @throws Exception
     */
    @Deprecated
    public static QrCodeData onlineDecrypt(String cipherText, File publicKey) throws Exception {

        String sourceText = "";
        // This is the only decryptor that throws instead of returning null. Blank input and
        // decryption failures give the same message, which echoes the input.
        if (StringUtils.isNotBlank(cipherText)) {
            try {
                sourceText = KeySecurity.decryptByPubKey(cipherText, publicKey);
                return QrDataUtil.toObject(sourceText);
            } catch (Exception e) {
                log.error("occur excepton ", e);
                throw new Exception("The data to be decrypted is incorrect![" + cipherText + "]");
            }
        } else {
            throw new Exception("The data to be decrypted is incorrect![" + cipherText + "]");
        }

    }

    /**
     * 线上解密 传入待解密 解密公钥 传入待解密 密文
     *
     * @param cipherText
     * @param publicKey
     * @return
     */
    @Deprecated
    public static QrCodeData onlineDecrypt(String cipherText, String publicKey) {

        String sourceText = "";
        if (StringUtils.isNotBlank(cipherText)) {
            // Reduction runs before the try, so an exception from it propagates to the caller
            // instead of becoming null.
            cipherText = BaseDataUtils.ciphertextReduction(cipherText);
            try {
                sourceText = KeySecurity.decryptByPubKey(cipherText, publicKey);
                System.out.println("onlineDecrypt:>>>>" + sourceText);
                return QrDataUtil.toObject(sourceText);
            } catch (Exception e) {
                log.error("occur excepton ", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 线下加密 方法 传入待加密 对称密钥文件 传入待加密 加密对象QrCodeData（未做base64转码，方便json数据下传）
     *
     * @param qrCodeData
     * @param symmetricKey
     * @return
     */
    @Deprecated
    public static String outlineEncryption(QrCodeData qrCodeData, File symmetricKey) {

        String cipherText = "";
        String sourceText = QrDataUtil.toString(qrCodeData);
        // Applies the same 31-character rule as the online encryptors.
        if (StringUtils.isBlank(sourceText) || sourceText.length() > 31) {
            return null;
        }
        try {
            cipherText = KeySecurity.encryptSymmetirKey(sourceText, symmetricKey);
            return qrCodeData.getRunModel() + qrCodeData.getKeyVersion() + cipherText + QrDataUtil
                    .getExpiredTime(qrCodeData.getBusinessTime(), qrCodeData.getExpirationTime(), qrCodeData.getTravelTime()); // 加密成功，返回加密数据
        } catch (Exception e) {
            log.error("occur excepton ", e);
            return null;
        }
    }

    /**
     * 线下加密 方法 传入待加密 对称密钥 传入待加密 加密对象QrCodeData，拼接运营模式和公钥版本数据
     *
     * @param qrCodeData
     * @param symmetricKey
     * @return
     */
    @Deprecated
    public static String outlineEncryption(QrCodeData qrCodeData, String symmetricKey) {

        String cipherText = "";
        String sourceText = QrDataUtil.toString(qrCodeData);
        if (StringUtils.isBlank(sourceText) || sourceText.length() > 31) {
            return null;
        }
        try {
            // This is the symmetric counterpart of the String-key onlineEncryption, but its
            // failures give null instead of an exception.
            cipherText = KeySecurity.encryptSymmetirKey(sourceText, symmetricKey);

            cipherText = BaseDataUtils.ciphertextTranscoding(cipherText);

            return qrCodeData.getRunModel() + qrCodeData.getKeyVersion() + cipherText + QrDataUtil
                    .getExpiredTime(qrCodeData.getBusinessTime(), qrCodeData.getExpirationTime(), qrCodeData.getTravelTime()); // 加密成功，返回加密数据
        } catch (Exception e) {
            log.error("occur excepton ", e);
            return null;
        }
    }

    /**
     * 离线解密 传入待解密 对称密钥文件 传入待解密 密文（未做base64转码）
     *
     * @param cipherText
     * @param symmetricKey
     * @return
     */
    @Deprecated
    public static QrCodeData outlineDecrypt(String cipherText, File symmetricKey) {

        String sourceText = "";
        // Unlike the String-key variant, no ciphertextReduction is applied; the text goes to
        // KeySecurity as given.
        if (StringUtils.isNotBlank(cipherText)) {
            try {

                sourceText = KeySecurity.decryptSymmetirKey(cipherText, symmetricKey);
                return QrDataUtil.toObject(sourceText);
            } catch (Exception e) {
                log.error("occur excepton ", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 离线解密 传入待解密 对称密钥 传入待解密 密文
     *
     * @param cipherText
     * @param symmetricKey
     * @return
     */
    @Deprecated
    public static QrCodeData outlineDecrypt(String cipherText, String symmetricKey) {

        String sourceText = "";
        if (StringUtils.isNotBlank(cipherText)) {
            try {
                // Here reduction sits inside the try, so its failures also become null, unlike in
                // the String-key onlineDecrypt.
                cipherText = BaseDataUtils.ciphertextReduction(cipherText);
                sourceText = KeySecurity.decryptSymmetirKey(cipherText, symmetricKey);
                return QrDataUtil.toObject(sourceText);
            } catch (Exception e) {
                log.error("occur excepton ", e);
                return null;
            }
        } else {
            return null;
        }
    }

}
