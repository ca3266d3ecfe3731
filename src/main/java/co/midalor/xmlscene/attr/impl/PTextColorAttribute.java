package co.midalor.xmlscene.attr.impl;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Text color, given as a color name ("white") or "#RRGGBB" / "#AARRGGBB".
 */
public class PTextColorAttribute extends TextViewAttribute {

    /**
     * Null means unset. The shadow color subclass reads it too.
     */
    protected Integer color;

    @Override
    public void setupValue(String value) {
        // A value that is not a color leaves the color unset, so apply does nothing.
        if (!TextUtils.isEmpty(value)) {
            // An empty or null value keeps any earlier color, but a non-empty invalid value clears
            // it to null.
            color = parseColor(value);
        }
    }

    /** The color a value names as textColor takes it, or null when it names none. */
    static Integer parseColor(String value) {
        try {
            // Unknown names and malformed hex throw IllegalArgumentException.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected boolean hasValue() {
        return color != null;
    }

    @Override
    protected void apply(TextView textView) {
        textView.setTextColor(color);
    }
}
