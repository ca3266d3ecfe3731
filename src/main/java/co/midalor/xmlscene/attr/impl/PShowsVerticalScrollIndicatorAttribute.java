/*
 * Parses a boolean value and, once the view is built, applies it to the view's vertical scroll
 * bar. The other two hooks do nothing.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PShowsVerticalScrollIndicatorAttribute implements IXMLSceneAttribute {

    /**
     * Null until setupValue runs, or when parsing yields null. apply then returns early and the
     * view keeps its own vertical scroll bar setting.
     */
    private Boolean showScrollIndicator;

    @Override
    public void setupValue(String value) {
        showScrollIndicator = AttrUtil.parseBoolean(value);
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (showScrollIndicator == null || buildingResult == null
                || buildingResult.view == null) {
            return;
        }
        buildingResult.view.setVerticalScrollBarEnabled(showScrollIndicator);
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder fileViewBuilder) {
        // do nothing
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder,
                               IXMLSceneConcreteViewBuilder parentViewBuilder) {
        // do nothing
    }

}
