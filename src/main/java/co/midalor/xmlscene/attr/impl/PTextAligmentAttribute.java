package co.midalor.xmlscene.attr.impl;

import android.view.Gravity;
import android.widget.TextView;

/**
 * Horizontal text alignment ("left", "center", "right"); the text is centered vertically.
 */
public class PTextAligmentAttribute extends TextViewAttribute {

    /**
     * Left and Right also center vertically, so every alignment sets gravity on both axes.
     */
    public enum Alignment {
        Left("left", Gravity.LEFT | Gravity.CENTER_VERTICAL),
        Center("center", Gravity.CENTER),
        Right("right", Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        public final String alignmentStrName;
        private final int gravity;

        private Alignment(String alignmentStrName, int gravity) {
            this.alignmentStrName = alignmentStrName;
            this.gravity = gravity;
        }
    }

    private Alignment alignment;

    @Override
    public void setupValue(String value) {
        // Matching ignores case; an unknown value leaves the alignment unset, so apply does nothing.
        for (Alignment alignment : Alignment.values()) {
            // A null value matches no name. The loop does not stop at a match, but the names
            // differ, so at most one can match.
            if (alignment.alignmentStrName.equalsIgnoreCase(value)) {
                this.alignment = alignment;
            }
        }
    }

    @Override
    protected boolean hasValue() {
        return alignment != null;
    }

    @Override
    protected void apply(TextView textView) {
        // This only runs after hasValue returned true, so alignment is not null here.
        textView.setGravity(alignment.gravity);
    }
}
