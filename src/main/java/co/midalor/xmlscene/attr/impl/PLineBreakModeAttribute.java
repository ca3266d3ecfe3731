package co.midalor.xmlscene.attr.impl;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * How text that does not fit ends: "HeadTruncation", "MiddleTruncation" and "TailTruncation"
 * ellipsize it there; "WordWrap", "CharacterWrap" and "Clip" cut it (any case).
 */
public class PLineBreakModeAttribute extends TextViewAttribute {

    private enum LineBreakMode {
        /**
         * These three give a null ellipsis, which turns ellipsizing off instead of keeping an
         * earlier setting.
         */
        WordWrap(null),
        CharacterWrap(null),
        Clip(null),
        HeadTruncation(TextUtils.TruncateAt.START),
        MiddleTruncation(TextUtils.TruncateAt.MIDDLE),
        TailTruncation(TextUtils.TruncateAt.END);

        private final TextUtils.TruncateAt truncateAt;

        private LineBreakMode(TextUtils.TruncateAt truncateAt) {
            this.truncateAt = truncateAt;
        }
    }

    private LineBreakMode lineBreakMode;

    @Override
    public void setupValue(String value) {
        // An unknown value leaves the mode unset, so apply does nothing.
        for (LineBreakMode mode : LineBreakMode.values()) {
            if (mode.name().equalsIgnoreCase(value)) {
                lineBreakMode = mode;
            }
        }
    }

    @Override
    protected boolean hasValue() {
        // False until a known mode is parsed; apply(TextView) reads lineBreakMode without a null
        // check.
        return lineBreakMode != null;
    }

    @Override
    protected void apply(TextView textView) {
        // Only the ellipsis is set; word and character wrapping are not told apart here.
        textView.setEllipsize(lineBreakMode.truncateAt);
    }
}
