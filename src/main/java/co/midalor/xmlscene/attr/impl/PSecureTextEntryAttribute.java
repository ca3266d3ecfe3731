/*
 * Turns the built view into a masked password field when the value reads as true. setupValue
 * stores the parsed flag, and apply(BuildingResult) later sets the input type from it. The other
 * two hooks of the attribute interface do nothing.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.InputType;
import android.widget.TextView;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * When true, the text field becomes a password field, which masks its text.
 */
public class PSecureTextEntryAttribute implements IXMLSceneAttribute {

    private boolean secure;

    @Override
    public void setupValue(String value) {
        secure = AttrUtil.parseBoolean(value);
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        // A false value leaves the input type as it was. Only a view that is itself a TextView is
        // changed, so the inner TextView of an ITextViewContainer is not reached.
        if (!secure || buildingResult == null || !(buildingResult.view instanceof TextView)) {
            return;
        }
        ((TextView) buildingResult.view).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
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
