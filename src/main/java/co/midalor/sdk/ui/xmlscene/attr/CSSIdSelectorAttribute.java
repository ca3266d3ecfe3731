package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.ui.xmlscene.RaveXMLSceneUtils;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * This keeps PIdAttribute's id handling and also records "#id" as a CSS selector.
 */
public class CSSIdSelectorAttribute extends PIdAttribute {
    public static final String ATTRIBUTE_NAME = "id";

    private String id;

    @Override
    public void setupValue(String value) {
        // let parent handle
        super.setupValue(value);

        // then keep the CSS id selector
        if (!TextUtils.isEmpty(value)) {
            this.id = "#" + value;
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        // bypass to apply PId attribute
        super.apply(buildingResult);

        // then apply the CSS id
        if (buildingResult == null
                || buildingResult.view == null
                || TextUtils.isEmpty(this.id)) {
            return;
        }
        // The id is merged with existing selectors, and sorting places it after any class
        // selectors.
        RaveXMLSceneUtils.addCssSelector(buildingResult.view, id);
    }

    @Override
    public void onPreBuildView(Context androidContext, IXMLSceneConcreteViewBuilder sceneContext,
                               IXMLSceneConcreteViewBuilder ownerContext) {
        // bypass to setup the PId attribute
        super.onPreBuildView(androidContext, sceneContext, ownerContext);
    }

    @Override
    public void apply(Context androidContext, XMLSceneViewBuilder sceneViewBuilder) {
        // bypass to setup the PId attribute
        super.apply(androidContext, sceneViewBuilder);
    }

}
