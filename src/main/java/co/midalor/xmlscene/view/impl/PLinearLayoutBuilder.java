/*
 * Builds LinearLayout containers and decides how their child views are inserted. With no layout
 * strategy, child insertion is left entirely to the superclass. With a strategy set through
 * setLayoutStrategy, children are built first, the strategy sees the whole list, and then each
 * child has its attributes applied and is added to the layout in list order. On SDK levels below
 * 11 a compatibility subclass is created instead of a plain LinearLayout.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import co.midalor.xmlscene.ui.view.PLinearLayoutCompatible;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IStrategizedLayout;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.layout.IViewLayoutStrategy;
import co.midalor.xmlscene.view.layout.LinearViewLayoutStrategy;

import java.util.Collection;
import java.util.List;

public class PLinearLayoutBuilder extends AbsPConcreteViewBuilder<LinearLayout> implements IStrategizedLayout
{
    private IViewLayoutStrategy layoutStrategy;

    protected LinearLayout createNewView(Context context)
    {
        if (Build.VERSION.SDK_INT < 11)
        {
            return new PLinearLayoutCompatible(context);
        }
        return new LinearLayout(context);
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
            // The superclass is called with false here, and this method itself applies attributes
            // and inserts afterwards, so the strategy always runs before any child's attributes
            // are applied.
            childViews = super.insertChildViews(viewToInsert, childViewBuilders, false);
            layoutStrategy.apply(viewToInsert, childViews);

            for (BuildingResult childView : childViews)
            {
                if(childView != null && childView.builder != null)
                {
                    childView.builder.applyAttributes(childView);
                }

                // A child whose result has no builder is still inserted; only the attribute step
                // is skipped for it.
                insertView(viewToInsert, childView.view);
            }
        }

        return childViews;
    }

    private IViewLayoutStrategy getDefaultLayoutStrategy()
    {
        return new LinearViewLayoutStrategy(null);
    }

    public void setLayoutStrategy(IViewLayoutStrategy layoutStrategy)
    {
        // The stored strategy is read on each later insertChildViews call; setting null returns to
        // plain superclass insertion.
        this.layoutStrategy = layoutStrategy;
    }
}
