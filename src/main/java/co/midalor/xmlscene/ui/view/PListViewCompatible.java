package co.midalor.xmlscene.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

import co.midalor.xmlscene.ui.LayoutChangeManager;

/**
 * Since Android 3.0, {@link android.view.View.OnLayoutChangeListener} is built in. To keep
 * Android 2.x support, {@link PListViewCompatible} uses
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
public class PListViewCompatible extends ListView implements OnLayoutChangeInfoProvider
{
    /**
     * One manager per instance, so each list keeps its own listener list.
     */
    LayoutChangeManager mLayoutChangeManager = new LayoutChangeManager();

    public PListViewCompatible(Context context)
    {
        super(context);
    }

    public PListViewCompatible(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PListViewCompatible(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The list positions its rows first, so listeners see the completed layout.
        super.onLayout(changed, left, top, right, bottom);

        // API 11 is Android 3.0, which has built-in layout change listeners, so the compatible
        // path returns early.
        if (Build.VERSION.SDK_INT >= 11)
        {
            return;
        }

        mLayoutChangeManager.onLayout(this, changed, left, top, right, bottom);

    }

    /**
     * Listeners registered here are called only below API 11.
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
