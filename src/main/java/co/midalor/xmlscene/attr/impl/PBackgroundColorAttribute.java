/*
 * Scene attribute that paints the built view's background with a solid color. The raw value is
 * parsed once in setupValue by PTextColorAttribute.parseColor, and the view-phase apply sets that
 * color. An empty or null value leaves the color null, so apply does nothing.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Background color of the view, given as for textColor.
 */
public class PBackgroundColorAttribute implements IXMLSceneAttribute {

    private Integer color;

    @Override
    public void setupValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            color = PTextColorAttribute.parseColor(value);
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null || buildingResult.view == null || color == null) {
            return;
        }
        // setBackgroundColor replaces any background drawable that is not a plain color, such as a
        // background image, with a color drawable.
        buildingResult.view.setBackgroundColor(color);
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
