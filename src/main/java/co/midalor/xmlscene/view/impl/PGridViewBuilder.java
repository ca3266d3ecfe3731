/*
 * Builds a grid whose cells come from the element's child builders through a
 * PListViewStaticAdapter. addChildViewBuilders stores the builders in this builder's own set, and
 * createNewView hands that same set to the adapter.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.os.Build;
import android.widget.GridView;

import co.midalor.xmlscene.ui.list.adapter.PListViewStaticAdapter;
import co.midalor.xmlscene.ui.view.PGridViewCompatible;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Grid whose cells are the child elements, in XML order; they are served by an adapter, not added
 * as children.
 */
public class PGridViewBuilder extends AbsPConcreteViewBuilder<GridView> {

    /**
     * LinkedHashSet keeps the XML order that the adapter uses for its positions, and it drops a
     * builder added twice.
     */
    private final Collection<XMLSceneViewBuilder> childViewBuilders = new LinkedHashSet<XMLSceneViewBuilder>();

    @Override
    protected GridView createNewView(Context context) {
        GridView gridView;
        // 11 is the Honeycomb level; below it the compatible subclass is created.
        if (Build.VERSION.SDK_INT < 11) {
            gridView = new PGridViewCompatible(context);
        } else {
            gridView = new GridView(context);
        }

        PListViewStaticAdapter adapter = new PListViewStaticAdapter();
        adapter.setChildViewBuilders(childViewBuilders);
        gridView.setAdapter(adapter);
        return gridView;
    }

    /**
     * Overrides the base handling so children are held for the adapter instead of being built as
     * child views.
     */
    @Override
    public IXMLSceneConcreteViewBuilder<GridView> addChildViewBuilders(Collection<XMLSceneViewBuilder> builders) {
        childViewBuilders.addAll(builders);
        return this;
    }
}
