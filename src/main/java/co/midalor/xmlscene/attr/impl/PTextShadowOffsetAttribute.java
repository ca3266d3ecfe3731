package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.util.Pair;
import android.widget.TextView;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Offset of the text shadow, "{x,y}" in dp; the shadow keeps its color.
 */
public class PTextShadowOffsetAttribute implements IXMLSceneAttribute {

    private Float dx;
    private Float dy;

    @Override
    public void setupValue(String value) {
        // A value that is not a pair of numbers leaves the offset unset, so apply does nothing.
        Pair<String, String> pair = AttrUtil.parseStringPairInBraces(value);
        if (pair == null) {
            return;
        }
        try {
            dx = Float.parseFloat(pair.first);
            dy = Float.parseFloat(pair.second);
        } catch (NumberFormatException e) {
            dx = null;
            dy = null;
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null || dx == null) {
            return;
        }
        TextView textView = null;
        if (buildingResult.view instanceof TextView) {
            textView = (TextView) buildingResult.view;
        } else if (buildingResult.view instanceof ITextViewContainer) {
            textView = ((ITextViewContainer) buildingResult.view).getTextView();
        }
        if (textView != null) {
            float density = textView.getResources().getDisplayMetrics().density;
            textView.setShadowLayer(PTextShadowColorAttribute.SHADOW_RADIUS, dx * density, dy * density,
                    textView.getShadowColor());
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
