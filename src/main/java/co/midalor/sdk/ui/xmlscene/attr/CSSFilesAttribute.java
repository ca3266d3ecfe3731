/*
 * Stores the raw "cssFiles" attribute value and attaches it to the built view under the
 * R.id.css_attribute tag key. It also records the scene builder's assets context when the
 * scene-level apply runs.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.R;
import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * CSS files attributes.
 *
 */
public class CSSFilesAttribute implements IXMLSceneAttribute {

    public static final String ATTRIBUTE_NAME = "cssFiles";

    private String cssFileNames;

    private IAssetsContext assetsContext;

    @Override
    public void setupValue(String value) {
        // Empty input keeps the earlier value, which is null if none was set.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        cssFileNames = value;

    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null || buildingResult.view == null) {
            return;
        }
        // Passes to View

        buildingResult.view.setTag(R.id.css_attribute, cssFileNames);

    }

    @Override
    public void onPreBuildView(Context androidContext, IXMLSceneConcreteViewBuilder sceneContext,
                               IXMLSceneConcreteViewBuilder ownerContext) {

    }

    @Override
    public void apply(Context androidContext, XMLSceneViewBuilder sceneViewBuilder) {
        // The assets context comes from the scene view builder passed to this scene-level apply.
        assetsContext = sceneViewBuilder.getAssetsContext();
    }

}
