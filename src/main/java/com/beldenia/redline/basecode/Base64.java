package com.beldenia.redline.basecode;

/**
 * The module's Base64; the static encode and decode members come from commons-codec.
 */
public class Base64 extends org.apache.commons.codec.binary.Base64 {
}
