/*
 * Turns a "class" attribute value into a ".value" CSS selector and adds it to the built view's
 * selector tag through RaveXMLSceneUtils.addCssSelector. Only setupValue and apply(BuildingResult)
 * do any work; the two scene hooks are empty.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.ui.xmlscene.RaveXMLSceneUtils;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class CSSClassSelectorAttribute implements IXMLSceneAttribute {

    public static final String ATTRIBUTE_NAME = "class";

    private String clazz;

    @Override
    public void setupValue(String value) {
        // An empty value leaves the previous selector in place, which is null if no value was ever
        // set.
        if (!TextUtils.isEmpty(value)) {
            this.clazz = "." + value;
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        // The selector is skipped when no view was built or no class was set.
        if (buildingResult == null
                || buildingResult.view == null
                || TextUtils.isEmpty(clazz)) {
            return;
        }
        RaveXMLSceneUtils.addCssSelector(buildingResult.view, clazz);
    }

    @Override
    public void onPreBuildView(Context androidContext, IXMLSceneConcreteViewBuilder sceneContext,
                               IXMLSceneConcreteViewBuilder ownerContext) {

    }

    @Override
    public void apply(Context androidContext, XMLSceneViewBuilder sceneViewBuilder) {

    }


}
