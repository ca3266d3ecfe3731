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
 * Color of the text shadow, given as for textColor; the shadow keeps its offset.
 */
public class PTextShadowColorAttribute implements IXMLSceneAttribute {

    /** A shadow needs a radius above zero to be drawn; this is the sharpest. */
    static final float SHADOW_RADIUS = 1.0f;

    private Integer color;

    @Override
    public void setupValue(String value) {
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
            textView.setShadowLayer(SHADOW_RADIUS, textView.getShadowDx(), textView.getShadowDy(), color);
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
