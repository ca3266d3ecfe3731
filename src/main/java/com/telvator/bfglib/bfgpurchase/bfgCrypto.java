package com.telvator.bfglib.bfgpurchase;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto of the purchase health check. The server's reply is laid out as a 16-byte salt, a 12-byte
 * IV and the AES-GCM ciphertext with its tag; the AES key is derived from a password with PBKDF2.
 */
public class bfgCrypto {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 10000;

    /**
     * Derives the health-check password from the key parts: the lowercase hex of the SHA-256
     * digest of the parts joined in order.
     */
    public byte[] genHealthCheck(byte[] part1, byte[] part2, byte[] part3) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(part1);
            digest.update(part2);
            digest.update(part3);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString().getBytes(StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException e) {
            return new byte[0];
        }
    }

    /**
     * @return the plain bytes, or null when the data is malformed or does not authenticate under
     * the password.
     */
    public static byte[] decryptData(byte[] data, char[] password) {
        try {
            byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS)).getEncoded();

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, data, SALT_LENGTH, IV_LENGTH));
            int offset = SALT_LENGTH + IV_LENGTH;
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
