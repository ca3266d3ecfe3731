/*
 * Adds layout-change notification to a PCustomLayout for platform versions below API level 11.
 * Each layout pass runs the parent's layout first, then, on older versions only, passes this view
 * and its new bounds to a per-instance LayoutChangeManager. The add and remove methods register
 * listeners with that same manager, but on API 11 and above the manager is never asked to notify
 * anyone.
 */
package co.midalor.xmlscene.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import co.midalor.xmlscene.ui.LayoutChangeManager;
import co.midalor.xmlscene.view.impl.PCustomLayout;

public class PRelativeLayoutCompatible extends PCustomLayout implements
        OnLayoutChangeInfoProvider
{
    LayoutChangeManager mLayoutChangeManager = new LayoutChangeManager();

    public PRelativeLayoutCompatible(Context context)
    {
        super(context);
    }

    public PRelativeLayoutCompatible(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PRelativeLayoutCompatible(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // The parent lays out first, so the manager receives the bounds of a completed layout
        // pass.
        super.onLayout(changed, left, top, right, bottom);

        // From API 11 the platform has its own layout-change listeners, so the manager is driven
        // only on older versions.
        if (Build.VERSION.SDK_INT >= 11)
        {
            return;
        }

        mLayoutChangeManager.onLayout(this, changed, left, top, right, bottom);

    }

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
