package co.midalor.xmlscene.attr.impl;

import android.widget.TextView;

/**
 * Color of the text shadow, given as for textColor; the shadow keeps its offset.
 */
public class PTextShadowColorAttribute extends PTextColorAttribute {

    /** A shadow needs a radius above zero to be drawn; this is the sharpest. */
    static final float SHADOW_RADIUS = 1.0f;

    @Override
    protected void apply(TextView textView) {
        // The radius is reset and the current offset is read back, so only the color changes.
        textView.setShadowLayer(SHADOW_RADIUS, textView.getShadowDx(), textView.getShadowDy(), color);
    }
}
