/*
 * Builds relative-style containers as PCustomLayout, using PRelativeLayoutCompatible below SDK 11.
 * Child insertion follows the same two paths as the linear builder: without a strategy the
 * superclass inserts children, and with one the children are built, the strategy runs over the
 * whole list, then each child has its attributes applied and is inserted in list order.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.os.Build;
import android.view.View;

import co.midalor.xmlscene.ui.view.PRelativeLayoutCompatible;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IStrategizedLayout;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.layout.IViewLayoutStrategy;

import java.util.Collection;
import java.util.List;

public class PRelativeLayoutBuilder extends AbsPConcreteViewBuilder<PCustomLayout> implements IStrategizedLayout
{
    private IViewLayoutStrategy layoutStrategy;

    protected PCustomLayout createNewView(Context context)
    {
        if (Build.VERSION.SDK_INT >= 11)
        {
            return new PCustomLayout(context);
        }
        // The return type requires PRelativeLayoutCompatible to be a PCustomLayout, so both
        // branches yield the same type to callers.
        return new PRelativeLayoutCompatible(context);
    }

    @Override
    protected List<BuildingResult> insertChildViews(View viewToInsert, Collection<XMLSceneViewBuilder> childViewBuilders)
    {
        List<BuildingResult> childViews;

        if(layoutStrategy == null)
        {
            childViews = super.insertChildViews(viewToInsert, childViewBuilders, true);
        }
        else
        {
            childViews = super.insertChildViews(viewToInsert, childViewBuilders, false);
            // The strategy runs on the full list before any attributes are applied, so it sees
            // every child in its built state.
            layoutStrategy.apply(viewToInsert, childViews);

            for (BuildingResult childView : childViews)
            {
                if(childView != null && childView.builder != null)
                {
                    childView.builder.applyAttributes(childView);
                }

                // Insertion still happens when a result has no builder; only applyAttributes is
                // skipped.
                insertView(viewToInsert, childView.view);
            }
        }

        return childViews;
    }

    @Override
    public void setLayoutStrategy(IViewLayoutStrategy layoutStrategy)
    {
        this.layoutStrategy = layoutStrategy;
    }
}
