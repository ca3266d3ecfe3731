/*
 * Creates the view for this builder: a PScrollViewCompatible on devices older than Honeycomb (API
 * 11), and a plain ScrollView on Honeycomb and newer.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.os.Build;
import android.widget.ScrollView;

import co.midalor.xmlscene.ui.view.PScrollViewCompatible;

public class AScrollViewBuilder extends AbsPConcreteViewBuilder<ScrollView> {

    @Override
    protected ScrollView createNewView(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new PScrollViewCompatible(context);
        }
        else
        {
            return new ScrollView(context);
        }
    }
}
