/*
 * Creates the view for this builder: a PFrameLayoutCompatible on devices older than Honeycomb (API
 * 11), and a plain FrameLayout on Honeycomb and newer.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import co.midalor.xmlscene.ui.view.PFrameLayoutCompatible;

public class AFrameLayoutBuilder extends AbsPConcreteViewBuilder<FrameLayout> {

    @Override
    protected FrameLayout createNewView(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new PFrameLayoutCompatible(context);
        }
        else
        {
            return new FrameLayout(context);
        }
    }

}
