/*
 * Encrypts text with AES and returns it as uppercase hex, and turns such hex back into text. Both
 * public paths hash the master key string with MD5 into a 16-byte AES key, so any passphrase
 * length gives AES-128. Both also use Cipher.getInstance("AES"), which takes the provider's
 * default mode and padding, so text encrypted here decrypts only with the same passphrase and the
 * same provider defaults.
 */
package com.lorridex.miagenda;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private final static String HEX = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // Writes the high nibble and then the low nibble as uppercase digits. Masking after the
        // shift drops the sign bits, so byte -1 (0xFF) gives 15 and 15, which is "FF".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
    
    // Desencriptar un string en hexadecimal

    public static String decryptHex(String masterKey, String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The getBytes calls and new String below use the platform default charset, so both ends
        // must share that charset for non-ASCII text to round-trip.
        byte[] secretKey = deriveKey(masterKey.getBytes());
        byte[] response = aesDecrypt(secretKey,hexToBytes(data));

        return new String(response);
    }

    // Desencriptado

    private static byte[] aesDecrypt(byte[] secretKey, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key key = new SecretKeySpec(secretKey, "AES");

        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decVal = c.doFinal(data);

        return decVal;
    }

    // Encriptar los strings usando clave AES

    public static String encryptAes(String masterKey, String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] key = deriveKey(masterKey.getBytes());
        byte[] postData = aesEncrypt(key,data.getBytes());
        
        return bytesToHex(postData);
    }
    
    // Encriptado

    private static byte[] aesEncrypt(byte[] secretKey, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key key = new SecretKeySpec(secretKey, "AES");
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] encryptedData = c.doFinal(data);

        return encryptedData;
    }
    
    // Derivar clave

    private static byte[] deriveKey(byte[] key) throws NoSuchAlgorithmException {
        // MD5 always yields 16 bytes, so every passphrase becomes a 128-bit AES key. The
        // SecretKeySpec round trip returns those same hash bytes.
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] hash = digest.digest(key);

        SecretKeySpec secret = new SecretKeySpec(hash, "AES");
        return secret.getEncoded();
    }

    // Conversiones útiles
    
    public static byte[] hexToBytes(String line) {
        // An odd length drops the last digit, and a non-hex pair throws NumberFormatException.
        // "FF" parses to 255 and byteValue wraps it to -1. Upper and lower case letters are both
        // accepted.
        byte[] result = new byte[line.length()/2];

        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.valueOf(line.substring(i*2,i*2+2),16).byteValue();
        }

        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        // A null array gives an empty string rather than an exception.
        if (bytes == null) return "";
        
        StringBuffer sb = new StringBuffer(bytes.length*2);

        for (byte b : bytes) {
            appendHex(sb,b);
        }

        return sb.toString();
    }
}
