package com.telvator.bfglib;

/**
 * Constants shared inside the library.
 */
public final class bfgConsts {
    /**
     * Key material of the purchase health check (see bfgPurchaseHealthCheck and bfgCrypto). This
     * build ships none, so the health-check reply cannot be decrypted and the check reports failure.
     */
    public static final byte[] CONST_BYTE_KEY = new byte[0];

    /**
     * Not instantiable; the class only holds constants.
     */
    private bfgConsts() {
    }
}
