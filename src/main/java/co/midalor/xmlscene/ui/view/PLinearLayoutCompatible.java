package co.midalor.xmlscene.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import co.midalor.xmlscene.ui.LayoutChangeManager;

/**
 * Since Android 3.0, {@link android.view.View.OnLayoutChangeListener} is built in. To keep
 * Android 2.x support, {@link PLinearLayoutCompatible} uses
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
public class PLinearLayoutCompatible extends LinearLayout implements OnLayoutChangeInfoProvider {
    /**
     * One manager per instance, so each layout keeps its own listener list.
     */
    LayoutChangeManager mLayoutChangeManager = new LayoutChangeManager();

    public PLinearLayoutCompatible(Context context) {
        super(context);
    }

    public PLinearLayoutCompatible(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The three-argument LinearLayout constructor exists only from API 11, so calling it on 2.x
     * fails.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PLinearLayoutCompatible(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed before listeners run, so reported bounds reflect the finished
        // layout.
        super.onLayout(changed, left, top, right, bottom);

        // API 11 is Android 3.0, which dispatches layout changes itself.
        if (Build.VERSION.SDK_INT >= 11) {
            return;
        }

        mLayoutChangeManager.onLayout(this, changed, left, top, right, bottom);

    }

    /**
     * Listeners added here are notified only below API 11.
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
