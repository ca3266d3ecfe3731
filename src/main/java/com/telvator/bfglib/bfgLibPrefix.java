package com.telvator.bfglib;

/**
 * Information about this library that may be useful to developers.
 */
public class bfgLibPrefix {

    /**
     * Places major in the highest byte and the last argument in the lowest byte. Each argument is
     * masked to its low 8 bits before shifting, so an out-of-range field wraps instead of spilling
     * into its neighbour. For example, a minor of 256 packs as 0, and a minor of 257 packs as 1.
     */
    private static int BFGLIB_VERSION_MAKER(int major, int minor, int engineeringFlags, int betaFlags) {
        // Example for (6, 3, 1, 0): 6<<24 is 0x06000000, 3<<16 is 0x00030000, 1<<8 is 0x00000100,
        // and the last field adds nothing. OR-ing them gives 0x06030100, which is 100860160. The
        // fields read back as (v>>>24)&0xFF, (v>>>16)&0xFF, (v>>>8)&0xFF and v&0xFF.
        return (((major&0xFF)<<24) | ((minor&0xFF)<<16) | ((engineeringFlags&0xFF)<<8) | (betaFlags&0xFF));
    }

    /**
     * bfgLib Version 6.3.1.0
     */
    public static final int BFGLIB_VERSION_6_3_1_0 = BFGLIB_VERSION_MAKER(6, 3, 1, 0);

    /**
     * bfgLib Version 6.3.0.0
     */
    public static final int BFGLIB_VERSION_6_3_0_0 = BFGLIB_VERSION_MAKER(6, 3, 0, 0);

    /**
     * bfgLib Version 6.2.0.5
     */
    public static final int BFGLIB_VERSION_6_2_0_5 = BFGLIB_VERSION_MAKER(6, 2, 0, 5);

    /**
     * bfgLib Version 6.2.0.4
     */
    public static final int BFGLIB_VERSION_6_2_0_4 = BFGLIB_VERSION_MAKER(6, 2, 0, 4);

    /**
     * bfgLib Version 6.2.0.3
     */
    public static final int BFGLIB_VERSION_6_2_0_3 = BFGLIB_VERSION_MAKER(6, 2, 0, 3);

    /**
     * bfgLib Version 6.2.0.2
     */
    public static final int BFGLIB_VERSION_6_2_0_2 = BFGLIB_VERSION_MAKER(6, 2, 0, 2);

    /**
     * bfgLib Version 6.2.0.1
     */
    public static final int BFGLIB_VERSION_6_2_0_1 = BFGLIB_VERSION_MAKER(6, 2, 0, 1);

    /**
     * bfgLib Version 6.2.0.0
     */
    public static final int BFGLIB_VERSION_6_2_0_0 = BFGLIB_VERSION_MAKER(6, 2, 0, 0);

    /**
     * bfgLib Version 6.1.0.3
     */
    public static final int BFGLIB_VERSION_6_1_0_3 = BFGLIB_VERSION_MAKER(6, 1, 0, 3);

    /**
     * bfgLib Version 6.1.0.2
     */
    public static final int BFGLIB_VERSION_6_1_0_2 = BFGLIB_VERSION_MAKER(6, 1, 0, 2);

    /**
     * bfgLib Version 6.1.0.1
     */
    public static final int BFGLIB_VERSION_6_1_0_1 = BFGLIB_VERSION_MAKER(6, 1, 0, 1);

    /**
     * bfgLib Version 6.1.0.0
     */
    public static final int BFGLIB_VERSION_6_1_0_0 = BFGLIB_VERSION_MAKER(6, 1, 0, 0);

    /**
     * bfgLib Version 6.0.5.0
     */
    public static final int BFGLIB_VERSION_6_0_5_0 = BFGLIB_VERSION_MAKER(6, 0, 5, 0);

    /**
     * bfgLib Version 6.0.4.0
     */
    public static final int BFGLIB_VERSION_6_0_4_0 = BFGLIB_VERSION_MAKER(6, 0, 4, 0);

    /**
     * bfgLib Version 6.0.3.0
     */
    public static final int BFGLIB_VERSION_6_0_3_0 = BFGLIB_VERSION_MAKER(6, 0, 3, 0);

    /**
     * bfgLib Version 6.0.2.0
     */
    public static final int BFGLIB_VERSION_6_0_2_0 = BFGLIB_VERSION_MAKER(6, 0, 2, 0);

    /**
     * bfgLib Version 6.0.1.0
     */
    public static final int BFGLIB_VERSION_6_0_1_0 = BFGLIB_VERSION_MAKER(6, 0, 1, 0);

    /**
     * bfgLib Version 6.0.0.0
     */
    public static final int BFGLIB_VERSION_6_0_0_0 = BFGLIB_VERSION_MAKER(6, 0, 0, 0);

    /**
     * bfgLib Version 5.6.0.5
     */
    public static final int BFGLIB_VERSION_5_6_0_5 = BFGLIB_VERSION_MAKER(5, 6, 0, 5);

    /**
     * bfgLib Version 5.6.0.4
     */
    public static final int BFGLIB_VERSION_5_6_0_4 = BFGLIB_VERSION_MAKER(5, 6, 0, 4);

    /**
     * bfgLib Version 5.6.0.3
     */
    public static final int BFGLIB_VERSION_5_6_0_3 = BFGLIB_VERSION_MAKER(5, 6, 0, 3);

    /**
     * bfgLib Version 5.6.0.2
     */
    public static final int BFGLIB_VERSION_5_6_0_2 = BFGLIB_VERSION_MAKER(5, 6, 0, 2);

    /**
     * bfgLib Version 5.6.0.1
     */
    public static final int BFGLIB_VERSION_5_6_0_1 = BFGLIB_VERSION_MAKER(5, 6, 0, 1);

    /**
     * bfgLib Version 5.6.0.0
     */
    public static final int BFGLIB_VERSION_5_6_0_0 = BFGLIB_VERSION_MAKER(5, 6, 0, 0);

    /**
     * bfgLib Version 5.5.0.0
     */
    public static final int BFGLIB_VERSION_5_5_0_0 = BFGLIB_VERSION_MAKER(5, 5, 0, 0);

    /**
     * bfgLib Version 5.4.0.0
     */
    public static final int BFGLIB_VERSION_5_4_0_0 = BFGLIB_VERSION_MAKER(5, 4, 0, 0);

    /**
     * bfgLib Version 5.3.0.0
     */
    public static final int BFGLIB_VERSION_5_3_0_0 = BFGLIB_VERSION_MAKER(5, 3, 0, 0);

    /**
     * bfgLib Version 5.2.1.0
     */
    public static final int BFGLIB_VERSION_5_2_1_0 = BFGLIB_VERSION_MAKER(5, 2, 1, 0);

    /**
     * bfgLib Version 5.2.0.0
     */
    public static final int BFGLIB_VERSION_5_2_0_0 = BFGLIB_VERSION_MAKER(5, 2, 0, 0);

    /**
     * bfgLib Version 5.1.0.1
     */
    public static final int BFGLIB_VERSION_5_1_0_1 = BFGLIB_VERSION_MAKER(5, 1, 0, 1);

    /**
     * bfgLib Version 5.1.0.0
     */
    public static final int BFGLIB_VERSION_5_1_0_0 = BFGLIB_VERSION_MAKER(5, 1, 0, 0);

    /**
     * bfgLib Version 5.0.0.0
     */
    public static final int BFGLIB_VERSION_5_0_0_0 = BFGLIB_VERSION_MAKER(5, 0, 0, 0);

    /**
     * bfgLib Version 4.1.0.0
     */
    public static final int BFGLIB_VERSION_4_1_0_0 = BFGLIB_VERSION_MAKER(4, 1, 0, 0);

    /**
     * bfgLib Version 4.0.0.0
     */
    public static final int BFGLIB_VERSION_4_0_0_0 = BFGLIB_VERSION_MAKER(4, 0, 0, 0);

    /**
     * bfgLib Version 3.1.0.0
     */
    public static final int BFGLIB_VERSION_3_1_0_0 = BFGLIB_VERSION_MAKER(3, 1, 0, 0);

    /**
     * bfgLib Version 3.0.0.0
     */
    public static final int BFGLIB_VERSION_3_0_0_0 = BFGLIB_VERSION_MAKER(3, 0, 0, 0);

    /**
     * bfgLib Version 2.1.0.1
     */
    public static final int BFGLIB_VERSION_2_1_0_1 = BFGLIB_VERSION_MAKER(2, 1, 0, 1);

    /**
     * bfgLib Version 2.2.1.0
     */
    public static final int BFGLIB_VERSION_2_2_1_0 = BFGLIB_VERSION_MAKER(2, 2, 1, 0);

    /**
     * Current version of bfgLib
     */
    public static final int BFGLIB_VERSION_CURRENT = BFGLIB_VERSION_6_3_1_0;
}
