package co.midalor.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * One XML attribute of a scene element. It takes part in three phases: on the parsed builder
 * before the concrete builder is chosen, on the concrete builder before the view is created, and
 * on the built view.
 */
public interface IXMLSceneAttribute {

    /**
     * Parses the raw XML value.
     */
    void setupValue(String value);

    /**
     * Acts on the built view.
     */
    void apply(BuildingResult buildingResult);

    /**
     * Acts on the parsed builder of the element, before its concrete builder is created.
     */
    void apply(Context context, XMLSceneViewBuilder viewBuilder);

    /**
     * Acts on the concrete builder of the element before its view is created.
     */
    void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder,
                        IXMLSceneConcreteViewBuilder viewBuilder);
}
