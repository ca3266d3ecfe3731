package co.midalor.xmlscene.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import co.midalor.xmlscene.ui.LayoutChangeManager;

/**
 * Since Android 3.0, {@link android.view.View.OnLayoutChangeListener} is built in. To keep
 * Android 2.x support, {@link PFrameLayoutCompatible} uses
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
public class PFrameLayoutCompatible extends FrameLayout implements OnLayoutChangeInfoProvider
{
    /**
     * Each view owns its own manager, so listeners added here are never shared with another view.
     */
    LayoutChangeManager mLayoutChangeManager = new LayoutChangeManager();

    public PFrameLayoutCompatible(Context context)
    {
        super(context);
    }

    public PFrameLayoutCompatible(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PFrameLayoutCompatible(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The superclass must position its children first, so that listeners see the finished
        // layout.
        super.onLayout(changed, left, top, right, bottom);

        // API 11 is Android 3.0, where the platform already calls its own layout change listeners;
        // dispatching here too would only serve the 2.x path.
        if (Build.VERSION.SDK_INT >= 11)
        {
            return;
        }

        mLayoutChangeManager.onLayout(this, changed, left, top, right, bottom);

    }

    /**
     * These listeners fire only below API 11; on 3.0 and later they are kept but never called.
     */
    @Override
    public void addOnLayoutChangeListener(OnLayoutChangeListenerCompatible listener)
    {
        mLayoutChangeManager.addOnlayoutChangeListener(listener);
    }

    @Override
    public void removeOnLayoutChangeListener(OnLayoutChangeListenerCompatible listener)
    {
        mLayoutChangeManager.removeOnLayoutChangeListener(listener);
    }
}
