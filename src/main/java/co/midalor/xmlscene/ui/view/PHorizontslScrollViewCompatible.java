package co.midalor.xmlscene.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import co.midalor.xmlscene.ui.LayoutChangeManager;

/**
 * Since Android 3.0, {@link android.view.View.OnLayoutChangeListener} is built in. To keep
 * Android 2.x support, {@link PHorizontslScrollViewCompatible} uses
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
public class PHorizontslScrollViewCompatible extends HorizontalScrollView implements
        OnLayoutChangeInfoProvider
{
    /**
     * One manager per instance, so each scroll view keeps its own listener list.
     */
    LayoutChangeManager mLayoutChangeManager = new LayoutChangeManager();

    public PHorizontslScrollViewCompatible(Context context)
    {
        super(context);
    }

    public PHorizontslScrollViewCompatible(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PHorizontslScrollViewCompatible(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Let the superclass lay out its child before any notification, so listeners observe the
        // new bounds.
        super.onLayout(changed, left, top, right, bottom);

        // API 11 is Android 3.0; from there the platform listener mechanism applies and this
        // manager stays silent.
        if (Build.VERSION.SDK_INT >= 11)
        {
            return;
        }

        mLayoutChangeManager.onLayout(this, changed, left, top, right, bottom);

    }

    /**
     * Only takes effect below API 11, since onLayout returns early on newer releases.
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
