/*
 * Makes a tap on the built view move to the scene named by the "transitionTo" attribute.
 * setupValue stores the name as given, and apply(BuildingResult) installs a
 * SceneTransitionOnClickListener on the view; the scene hooks do nothing.
 */
package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.sdk.ui.SceneTransitionOnClickListener;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * The scene transition attribute xml scene attribute.
 *
 */
public class SceneTransitionAttribute implements IXMLSceneAttribute {

    public static final String ATTRIBUTE_NAME = "transitionTo";

    private String targetSceneName;

    @Override
    public void setupValue(String value) {
        // The name is not checked, so null or empty text is passed to the listener as is.
        this.targetSceneName = value;
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null || buildingResult.view == null) {
            return;
        }
        // setOnClickListener replaces any click listener already on the view, so whichever
        // attribute applies last sets the tap behaviour.
        buildingResult.view.setOnClickListener(new SceneTransitionOnClickListener(targetSceneName));
    }

    @Override
    public void onPreBuildView(Context androidContext, IXMLSceneConcreteViewBuilder sceneContext,
                               IXMLSceneConcreteViewBuilder ownerContext) {

    }

    @Override
    public void apply(Context androidContext, XMLSceneViewBuilder sceneViewBuilder) {

    }
}
