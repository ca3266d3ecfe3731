/*
 * Creates the horizontally scrolling container for its element, choosing the view class by the
 * running platform level.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.os.Build;
import android.widget.HorizontalScrollView;

import co.midalor.xmlscene.ui.view.PHorizontslScrollViewCompatible;

/**
 * Below Honeycomb a compatible subclass is created instead of the platform HorizontalScrollView.
 */
public class AHorizontalViewBuilder extends AbsPConcreteViewBuilder<HorizontalScrollView> {

    @Override
    protected HorizontalScrollView createNewView(Context context) {
        // HONEYCOMB is API 11, and the compatible subclass is still a HorizontalScrollView, so
        // callers get one type either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new PHorizontslScrollViewCompatible(context);
        }
        else
        {
            return new HorizontalScrollView(context);
        }
    }
}
