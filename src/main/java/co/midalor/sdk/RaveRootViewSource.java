package co.midalor.sdk;

import android.view.ViewGroup;

/**
 * Supplies the view that scenes are added to in place of the activity's content view.
 */
public interface RaveRootViewSource {

    public ViewGroup getRootView();

    /**
     * These layout params go with each scene added to getRootView.
     */
    public ViewGroup.LayoutParams getLayoutParams();
}
