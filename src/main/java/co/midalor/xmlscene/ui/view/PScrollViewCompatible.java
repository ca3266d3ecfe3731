package co.midalor.xmlscene.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import co.midalor.xmlscene.ui.LayoutChangeManager;

/**
 * Since Android 3.0, {@link android.view.View.OnLayoutChangeListener} is built in. To keep
 * Android 2.x support, {@link PScrollViewCompatible} uses
 * {@link LayoutChangeManager#onLayout} to notify
 * {@link OnLayoutChangeListenerCompatible} listeners on Android 2.x only.
 * <p>
 * On Android 2.x, use
 * {@link #addOnLayoutChangeListener(OnLayoutChangeListenerCompatible)}.
 * <p>
 * On Android 3.0+, use
 * {@link android.view.View#addOnLayoutChangeListener(android.view.View.OnLayoutChangeListener)}
 * instead.
 */
public class PScrollViewCompatible extends ScrollView implements OnLayoutChangeInfoProvider {
    /**
     * One manager per instance, so each scroll view keeps its own listener list.
     */
    LayoutChangeManager mLayoutChangeManager = new LayoutChangeManager();

    public PScrollViewCompatible(Context context) {
        super(context);
    }

    public PScrollViewCompatible(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PScrollViewCompatible(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The child is laid out before notification, so listeners observe final bounds.
        super.onLayout(changed, left, top, right, bottom);

        // API 11 is Android 3.0, which dispatches layout changes itself, so this path is only for
        // 2.x.
        if (Build.VERSION.SDK_INT >= 11) {
            return;
        }

        mLayoutChangeManager.onLayout(this, changed, left, top, right, bottom);

    }

    /**
     * Listeners registered here are called only below API 11.
     */
    @Override
    public void addOnLayoutChangeListener(OnLayoutChangeListenerCompatible listener) {
        mLayoutChangeManager.addOnlayoutChangeListener(listener);
    }

    @Override
    public void removeOnLayoutChangeListener(OnLayoutChangeListenerCompatible listener) {
        mLayoutChangeManager.removeOnLayoutChangeListener(listener);
    }
}
