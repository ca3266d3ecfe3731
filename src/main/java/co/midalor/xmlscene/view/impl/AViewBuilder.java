/*
 * Creates a bare View, with no content of its own, for its element.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;

/**
 * Plain view.
 */
public class AViewBuilder extends AbsPConcreteViewBuilder<View> {

    @Override
    protected View createNewView(Context context) {
        return new View(context);
    }
}
