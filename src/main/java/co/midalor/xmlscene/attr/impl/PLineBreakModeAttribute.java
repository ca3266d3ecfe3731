package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * How text that does not fit ends: "HeadTruncation", "MiddleTruncation" and "TailTruncation"
 * ellipsize it there; "WordWrap", "CharacterWrap" and "Clip" cut it (any case).
 */
public class PLineBreakModeAttribute implements IXMLSceneAttribute {

    private enum LineBreakMode {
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
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null || lineBreakMode == null) {
            return;
        }
        TextView textView = null;
        if (buildingResult.view instanceof TextView) {
            textView = (TextView) buildingResult.view;
        } else if (buildingResult.view instanceof ITextViewContainer) {
            textView = ((ITextViewContainer) buildingResult.view).getTextView();
        }
        if (textView != null) {
            textView.setEllipsize(lineBreakMode.truncateAt);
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
