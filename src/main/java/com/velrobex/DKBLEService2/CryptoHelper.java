/*
 * Encrypts and decrypts raw blocks with AES in ECB mode, without padding, using one fixed 16-byte
 * class key.
 */
package com.velrobex.DKBLEService2;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    /**
     * Sixteen key bytes select AES-128.
     */
    protected static final byte[] AES_KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static byte[] encrypt(byte[] content) throws Exception {
        Key key = new SecretKeySpec(AES_KEY, "AES");

        // With NoPadding, the content length must be a multiple of 16 bytes, or doFinal throws.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher.doFinal(content);
    }

    public static byte[] decrypt(byte[] content) throws Exception {
        Key key = new SecretKeySpec(AES_KEY, "AES");

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);

        return cipher.doFinal(content);
    }
}
