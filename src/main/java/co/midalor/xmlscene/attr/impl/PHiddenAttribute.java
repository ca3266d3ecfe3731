/*
 * Scene attribute that shows or removes the built view. The raw value goes through
 * AttrUtil.parseBoolean. apply sets GONE when it is true, so the view takes no layout space, and
 * VISIBLE otherwise.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.view.View;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * A hidden view is gone, as the scenes hide views in code; otherwise it is visible.
 */
public class PHiddenAttribute implements IXMLSceneAttribute {

    private boolean hidden;

    @Override
    public void setupValue(String value) {
        hidden = AttrUtil.parseBoolean(value);
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null || buildingResult.view == null) {
            return;
        }
        // VISIBLE is set explicitly when the value is false, so the attribute also overrides
        // whatever visibility the view had before.
        buildingResult.view.setVisibility(hidden ? View.GONE : View.VISIBLE);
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
