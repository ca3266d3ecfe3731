package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Horizontal text alignment ("left", "center", "right"); the text is centered vertically.
 */
public class PTextAligmentAttribute implements IXMLSceneAttribute {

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
            if (alignment.alignmentStrName.equalsIgnoreCase(value)) {
                this.alignment = alignment;
            }
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null || alignment == null) {
            return;
        }
        TextView textView = null;
        if (buildingResult.view instanceof TextView) {
            textView = (TextView) buildingResult.view;
        } else if (buildingResult.view instanceof ITextViewContainer) {
            textView = ((ITextViewContainer) buildingResult.view).getTextView();
        }
        if (textView != null) {
            textView.setGravity(alignment.gravity);
        }
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder fileViewBuilder) {
        // do nothing
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder,
                               IXMLSceneConcreteViewBuilder viewBuilder) {
        // do nothing
    }
}
