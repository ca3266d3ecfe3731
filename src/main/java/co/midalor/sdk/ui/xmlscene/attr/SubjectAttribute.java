package co.midalor.sdk.ui.xmlscene.attr;

import co.midalor.sdk.ui.xmlscene.builder.widget.EmailRecommendWidget;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

/**
 * This passes the e-mail subject to the e-mail recommend widget that owns the attribute.
 */
public class SubjectAttribute extends WidgetTextAttribute {

    public static final String ATTRIBUTE_NAME = "subject";

    @Override
    protected void passTo(IXMLSceneConcreteViewBuilder owner, String subject) {
        // Any other owner ignores the subject, which is passed on as given.
        if (owner instanceof EmailRecommendWidget) {
            ((EmailRecommendWidget)owner).setSubject(subject);
        }
    }
}
