package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Names the class that implements a scene on other platforms. Android scenes are implemented in
 * code that loads the scene by file name, so the attribute is accepted and has no effect.
 */
public class PImplementerAttribute implements IXMLSceneAttribute {

    /**
     * Any value, null or empty included, is accepted and dropped; nothing is stored, so every
     * phase is a no-op.
     */
    @Override
    public void setupValue(String value) {
        // do nothing
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        // do nothing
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
