package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * An attribute whose value is handed, as given, to the widget that owns it while the scene builds,
 * before the widget's view is made. Owners of other types are ignored.
 */
public abstract class WidgetTextAttribute implements IXMLSceneAttribute {

    /**
     * Raw value from setupValue, possibly null, handed on to the owner unchanged.
     */
    private String value;

    /** Gives the value to the owner when it is a widget that takes it. */
    protected abstract void passTo(IXMLSceneConcreteViewBuilder owner, String value);

    @Override
    public void setupValue(String value) {
        this.value = value;
    }

    /**
     * Empty because the value has to reach the widget before its view exists; nothing is left to
     * do on the built view.
     */
    @Override
    public void apply(BuildingResult buildingResult) {

    }

    @Override
    public void onPreBuildView(Context androidContext, IXMLSceneConcreteViewBuilder sceneContext,
                               IXMLSceneConcreteViewBuilder ownerContext) {
        // The third argument is the element's own builder; the parent builder in the second is not
        // used.
        passTo(ownerContext, value);
    }

    @Override
    public void apply(Context androidContext, XMLSceneViewBuilder sceneViewBuilder) {
    }
}
