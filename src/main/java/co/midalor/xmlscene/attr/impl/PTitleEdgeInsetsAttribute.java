package co.midalor.xmlscene.attr.impl;

import android.view.View;

import co.midalor.xmlscene.view.ITextViewContainer;

/**
 * Insets of a button's title: the padding of the title's text view.
 */
public class PTitleEdgeInsetsAttribute extends PPaddingAttribute {

    @Override
    protected View getPaddedView(View view) {
        // A view that holds no text view gets the padding itself.
        if (view instanceof ITextViewContainer) {
            return ((ITextViewContainer) view).getTextView();
        }
        return view;
    }
}
