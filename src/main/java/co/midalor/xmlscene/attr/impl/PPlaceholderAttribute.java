/*
 * Sets hint text on a text view, or on the text view held by a container view, and localizes it
 * through the asset context when one is present. The asset context is captured in the builder
 * phase, so if that phase has not run, the raw value becomes the hint.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Placeholder attribute implementation.
 * <Br/>
 * Works with any class that implement TextView class directly ot indirectly as well as {@link ITextViewContainer}
 */
public class PPlaceholderAttribute implements IXMLSceneAttribute {

    private String hint;

    private IAssetsContext assetsContext;

    @Override
    public void setupValue(String value) {
        this.hint = value;
    }

    @Override
    public void apply(BuildingResult result) {

        if (result == null) {
            return;
        }

        TextView tv = null;
        // TextView is checked before the container interface, so a view that is both is treated as
        // a plain TextView.
        if (result.view instanceof TextView) {
            tv = (TextView) result.view;
        } else if (result.view instanceof ITextViewContainer) {
            ITextViewContainer tvContainer = (ITextViewContainer) result.view;
            tv = tvContainer.getTextView();
        }

        setupHint(tv);

    }

    private void setupHint(TextView tv) {
        if (tv == null) {
            return;
        }

        // Without an asset context the value is shown as written; otherwise the asset context's
        // getString result for it is shown.
        if (assetsContext == null) {
            tv.setHint(hint);
            return;
        }

        CharSequence localizedHint = assetsContext.getString(tv.getContext(), hint);
        tv.setHint(localizedHint);
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder result) {
        if (result != null) {
            assetsContext = result.getAssetsContext();
        }
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder, IXMLSceneConcreteViewBuilder viewBuilder) {
    }
}
