/*
 * Loads three Montserrat weights from the app's assets on first request and keeps each in a static
 * field, so later calls return that same Typeface. The passed context is read only when a weight
 * is not cached yet.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Montserrat typefaces for the bfgMontserrat* views, loaded once from the app's assets.
 */
public class bfgViewUtil {
    /**
     * Relative to the assets root; each getter appends its font file name.
     */
    private static final String FONTS_PATH = "resources/default/Fonts/";

    private static Typeface sBold;
    private static Typeface sMedium;
    private static Typeface sSemiBold;

    public static Typeface getMontserratBoldTypeface(Context context) {
        // A null field means this weight has not been loaded yet.
        if (sBold == null) {
            sBold = Typeface.createFromAsset(context.getAssets(), FONTS_PATH + "Montserrat-Bold.ttf");
        }
        return sBold;
    }

    public static Typeface getMontserratMediumTypeface(Context context) {
        if (sMedium == null) {
            sMedium = Typeface.createFromAsset(context.getAssets(), FONTS_PATH + "Montserrat-Medium.ttf");
        }
        return sMedium;
    }

    public static Typeface getMontserratSemiBoldTypeface(Context context) {
        if (sSemiBold == null) {
            sSemiBold = Typeface.createFromAsset(context.getAssets(), FONTS_PATH + "Montserrat-SemiBold.ttf");
        }
        return sSemiBold;
    }
}
