package co.midalor.xmlscene.view.impl;

import android.view.Gravity;
import android.widget.TextView;

/**
 * Title of a navigation bar: a layout holding a text view centered in it.
 */
public class PNavigationItemTitle extends PRelativeLayoutWithTextViewBuilder {

    @Override
    protected String getTextViewId() {
        return "navigation-item-title";
    }

    @Override
    protected void setupDefaultTextViewSettings(TextView textView) {
        ((PCustomLayout.LayoutParams) textView.getLayoutParams()).addRule(PCustomLayout.CENTER_IN_PARENT);
        // The rule above centers the view in the layout, and gravity then centers the text inside
        // the view.
        textView.setGravity(Gravity.CENTER);
    }
}
