package co.midalor.xmlscene.attr.impl;

import android.util.Pair;
import android.widget.TextView;

import co.midalor.xmlscene.attr.AttrUtil;

/**
 * Offset of the text shadow, "{x,y}" in dp; the shadow keeps its color.
 */
public class PTextShadowOffsetAttribute extends TextViewAttribute {

    private Float dx;
    private Float dy;

    @Override
    public void setupValue(String value) {
        // A value that is not a pair of numbers leaves the offset unset, so apply does nothing.
        Pair<String, String> pair = AttrUtil.parseStringPairInBraces(value);
        // A value that is not in braces keeps any earlier offset.
        if (pair == null) {
            return;
        }
        try {
            dx = Float.parseFloat(pair.first);
            dy = Float.parseFloat(pair.second);
        } catch (NumberFormatException e) {
            // Both are cleared when either fails, so dx alone tells whether an offset is set.
            dx = null;
            dy = null;
        }
    }

    @Override
    protected boolean hasValue() {
        return dx != null;
    }

    @Override
    protected void apply(TextView textView) {
        // Values are in dp. For example, {2,3} at density 1.5 gives an offset of 3 by 4.5 pixels.
        float density = textView.getResources().getDisplayMetrics().density;
        textView.setShadowLayer(PTextShadowColorAttribute.SHADOW_RADIUS, dx * density, dy * density,
                textView.getShadowColor());
    }
}
