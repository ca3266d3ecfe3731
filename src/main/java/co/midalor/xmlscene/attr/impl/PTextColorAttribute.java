package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Text color, given as a color name ("white") or "#RRGGBB" / "#AARRGGBB".
 */
public class PTextColorAttribute implements IXMLSceneAttribute {

    private Integer color;

    @Override
    public void setupValue(String value) {
        // A value that is not a color leaves the color unset, so apply does nothing.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        try {
            color = Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            color = null;
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null || color == null) {
            return;
        }
        TextView textView = null;
        if (buildingResult.view instanceof TextView) {
            textView = (TextView) buildingResult.view;
        } else if (buildingResult.view instanceof ITextViewContainer) {
            textView = ((ITextViewContainer) buildingResult.view).getTextView();
        }
        if (textView != null) {
            textView.setTextColor(color);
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
