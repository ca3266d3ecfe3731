package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * An attribute that acts on the text of the built view: the view itself when it is a TextView, or
 * the TextView of an {@link ITextViewContainer}. Other views are left alone.
 */
public abstract class TextViewAttribute implements IXMLSceneAttribute {

    /** Whether a value was set up; apply does nothing without one. */
    protected abstract boolean hasValue();

    /**
     * This is only called with a non-null text view, after hasValue returned true.
     */
    protected abstract void apply(TextView textView);

    @Override
    public void apply(BuildingResult buildingResult) {
        // The value is checked first, so a subclass's apply(TextView) can rely on its value being
        // set.
        if (buildingResult == null || !hasValue()) {
            return;
        }
        TextView textView = null;
        if (buildingResult.view instanceof TextView) {
            textView = (TextView) buildingResult.view;
        } else if (buildingResult.view instanceof ITextViewContainer) {
            // A container may return null here, and the check below then skips the view.
            textView = ((ITextViewContainer) buildingResult.view).getTextView();
        }
        if (textView != null) {
            apply(textView);
        }
    }

    /**
     * Text attributes only change the built view, never the element before it is built.
     */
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
