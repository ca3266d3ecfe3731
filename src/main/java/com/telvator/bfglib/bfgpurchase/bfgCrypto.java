package com.telvator.bfglib.bfgpurchase;

/**
 * Crypto of the purchase health check. The app's key material is not part of this build (see
 * bfgConsts.CONST_BYTE_KEY), so no password is derived and no reply is decrypted: the health check
 * reports failure and the purchase goes on.
 */
public class bfgCrypto {
    /** @return no password: this build holds no key material to derive one from. */
    public byte[] genHealthCheck(byte[] part1, byte[] part2, byte[] part3) {
        // An empty array, never null, for every input.
        return new byte[0];
    }

    /** @return null: the reply cannot be decrypted without the app's key. */
    public static byte[] decryptData(byte[] data, char[] password) {
        // Null for every input and password.
        return null;
    }
}
