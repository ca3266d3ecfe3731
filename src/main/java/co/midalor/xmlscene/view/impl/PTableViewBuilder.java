/*
 * Builds table views as ListView instances backed by an adapter chosen from the content type. As
 * child builders are added they are split by view name: "tableviewheader" builders become section
 * headers and all others become row builders. On view creation an adapter is made, given the row
 * builders and this builder, and attached to the list. The type defaults to Static; Dynamic with
 * at least one header is switched to DynamicGroup, whose adapter also receives the header
 * builders. Protected factory methods let subclasses return their own adapter subclasses.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.os.Build;
import android.widget.ListView;

import co.midalor.xmlscene.attr.impl.PListViewContentType;
import co.midalor.xmlscene.ui.list.adapter.PBaseListAdapter;
import co.midalor.xmlscene.ui.list.adapter.PListViewDynamicAdapter;
import co.midalor.xmlscene.ui.list.adapter.PListViewDynamicGroupAdapter;
import co.midalor.xmlscene.ui.list.adapter.PListViewStaticAdapter;
import co.midalor.xmlscene.ui.view.PListViewCompatible;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

public class PTableViewBuilder extends AbsPConcreteViewBuilder<ListView>
{
    /**
     * A LinkedHashSet keeps row builders in insertion order and keeps a builder equal to one
     * already added only once, while header builders in the list keep duplicates.
     */
    private Collection<XMLSceneViewBuilder> childViewBuilders = new LinkedHashSet<XMLSceneViewBuilder>();
    private ArrayList<XMLSceneViewBuilder> headerViewBuilders = new ArrayList<XMLSceneViewBuilder>();
    private PListViewContentType.Type contentType = PListViewContentType.Type.Static;

    public PTableViewBuilder()
    {
    }

    @Override
    protected ListView createNewView(Context context)
    {
        ListView listView;
        if (Build.VERSION.SDK_INT < 11)
        {
            listView = new PListViewCompatible(context);
        }
        else
        {
            listView = new ListView(context);
        }

        listView.setDrawSelectorOnTop(true);
        // A cache color hint of 0 means transparent, so the list does not paint a solid color
        // behind rows while scrolling.
        listView.setCacheColorHint(0);
        // setOverScrollMode exists from GINGERBREAD on, so older devices skip it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
        {
            listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }

        PBaseListAdapter listAdapter = createListAdapter();
        // A null adapter leaves the list without one; the shown factory methods always return a
        // new adapter.
        if (listAdapter != null)
        {
            listAdapter.setChildViewBuilders(childViewBuilders);
            listAdapter.setListViewBuilder(this);
            listView.setAdapter(listAdapter);
        }

        return listView;
    }

    private PBaseListAdapter createListAdapter()
    {
        // Dynamic content with section headers is served by the group adapter
        if (contentType == PListViewContentType.Type.Dynamic && headerViewBuilders.size() > 0)
        {
            contentType = PListViewContentType.Type.DynamicGroup;
        }

        switch (contentType)
        {
            case Static:
                return getStaticContentAdapter();
            case Dynamic:
                return getDynamicContentAdapter();
            case DynamicGroup:
                PListViewDynamicGroupAdapter listViewDynamicGroupAdapter = getDynamicGroupContentAdapter();
                listViewDynamicGroupAdapter.setHeaderViewBuilders(headerViewBuilders);
                return listViewDynamicGroupAdapter;
            // Any type not matched above falls back to the static adapter.
            default:
                return getStaticContentAdapter();
        }
    }

    @Override
    public IXMLSceneConcreteViewBuilder<ListView> addChildViewBuilders(Collection<XMLSceneViewBuilder> xmlSceneViewBuilders)
    {
        if (xmlSceneViewBuilders != null)
        {
            for (XMLSceneViewBuilder viewBuilder : xmlSceneViewBuilders)
            {
                if (viewBuilder != null)
                {
                    // The name match is exact and case-sensitive; null builders are skipped
                    // entirely.
                    if ("tableviewheader".equals(viewBuilder.getViewName()))
                    {
                        headerViewBuilders.add(viewBuilder);
                    }
                    else
                    {
                        childViewBuilders.add(viewBuilder);
                    }
                }
            }
        }

        return this;
    }

    public void setContentType(PListViewContentType.Type contentType)
    {
        // A null type is ignored, so the previous type, Static by default, is kept.
        if (contentType == null) return;
        this.contentType = contentType;
    }

    protected PListViewDynamicAdapter getDynamicContentAdapter()
    {
        return new PListViewDynamicAdapter();
    }

    protected PListViewStaticAdapter getStaticContentAdapter()
    {
        return new PListViewStaticAdapter();
    }

    protected PListViewDynamicGroupAdapter getDynamicGroupContentAdapter()
    {
        return new PListViewDynamicGroupAdapter();
    }
}
