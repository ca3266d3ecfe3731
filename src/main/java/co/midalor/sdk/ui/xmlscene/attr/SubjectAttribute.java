package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.sdk.ui.xmlscene.builder.widget.EmailRecommendWidget;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * This passes the e-mail subject to the e-mail recommend widget that owns the attribute.
 */
public class SubjectAttribute implements IXMLSceneAttribute {

    public static final String ATTRIBUTE_NAME = "subject";

    private String subject;

    @Override
    public void setupValue(String value) {
        this.subject = value;
    }

    @Override
    public void apply(BuildingResult buildingResult) {

    }

    @Override
    public void onPreBuildView(Context androidContext, IXMLSceneConcreteViewBuilder sceneContext,
                               IXMLSceneConcreteViewBuilder ownerContext) {
        if (ownerContext instanceof EmailRecommendWidget) {
            ((EmailRecommendWidget)ownerContext).setSubject(subject);
        }
    }

    @Override
    public void apply(Context androidContext, XMLSceneViewBuilder sceneViewBuilder) {
    }
}
