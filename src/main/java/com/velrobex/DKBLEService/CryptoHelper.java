/*
 * Encrypts and decrypts raw byte arrays with AES in ECB mode under one fixed 16-byte key, building
 * a fresh Cipher on each call.
 */
package com.velrobex.DKBLEService;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    protected static final byte[] AES_KEY = { 'P', 'L', 'A', 'C', 'E', 'H',
     'O', 'L', 'D', 'E', 'R',  '_',  'K',  'E', 'Y', '!' };

    public static byte[] encrypt(byte[] data) throws Exception{

        SecretKeySpec skeySpec = new SecretKeySpec(AES_KEY, "AES");
        // With NoPadding, doFinal throws IllegalBlockSizeException unless the input length is a
        // multiple of 16, and the output is as long as the input.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] data) throws Exception {

        SecretKeySpec skeySpec = new SecretKeySpec(AES_KEY, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        return cipher.doFinal(data);
    }
}
