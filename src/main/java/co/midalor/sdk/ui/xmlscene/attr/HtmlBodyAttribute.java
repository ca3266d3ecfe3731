package co.midalor.sdk.ui.xmlscene.attr;

import android.content.Context;

import co.midalor.sdk.ui.xmlscene.builder.widget.EmailRecommendWidget;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * This passes the HTML e-mail body to the e-mail recommend widget that owns the attribute.
 */
public class HtmlBodyAttribute implements IXMLSceneAttribute {

    public static final String ATTRIBUTE_NAME = "htmlBody";

    private String htmlBody;

    @Override
    public void setupValue(String value) {
        this.htmlBody = value;
    }

    @Override
    public void apply(BuildingResult buildingResult) {

    }

    @Override
    public void onPreBuildView(Context androidContext, IXMLSceneConcreteViewBuilder sceneContext,
                               IXMLSceneConcreteViewBuilder ownerContext) {
        if (ownerContext instanceof EmailRecommendWidget) {
            ((EmailRecommendWidget)ownerContext).setHtmlBody(htmlBody);
        }
    }

    @Override
    public void apply(Context androidContext, XMLSceneViewBuilder sceneViewBuilder) {
    }
}
