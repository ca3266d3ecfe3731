/*
 * Builds a ScrollView that wraps its content in a fixed inner hierarchy. At construction it adds
 * one inner builder named ANDROID_SCROLL_VIEW, which holds a content builder named "view" with id
 * scroll_view_content, full size {100%,100%} and flexible width and height. Child builders added
 * later are redirected to that content builder instead of the scroll view, and attributes passed
 * to addAttributes are split: layout attributes go to the content builder, all others stay on the
 * scroll view. The scroll view is told to fill its viewport so short content still stretches to
 * its height.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.widget.ScrollView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.autoresize_mask.AutoresizingMask;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.attr.impl.PAutoresizingMaskAttribute;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.attr.impl.PLayoutAttribute;
import co.midalor.xmlscene.attr.impl.PSizeAttribute;
import co.midalor.xmlscene.constants.XMLSceneViewNames;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.Collection;

public class PScrollViewBuilder extends AScrollViewBuilder
{

    /**
     * Used by the constructor, addChildViewBuilders and addAttributes, so it must be assigned
     * before createScrollViewBuilder runs, as the constructor does.
     */
    private final XMLSceneViewBuilder contentViewBuilder;

    public PScrollViewBuilder()
    {
        this.contentViewBuilder = new XMLSceneViewBuilder();
        setupContentViewBuilder();

        Collection<XMLSceneViewBuilder> xmlSceneViewBuilders = new ArrayList<XMLSceneViewBuilder>(1);
        xmlSceneViewBuilders.add(createScrollViewBuilder());
        // super is called directly because this class's own addChildViewBuilders would put the
        // inner builder under contentViewBuilder, which the inner builder itself contains.
        super.addChildViewBuilders(xmlSceneViewBuilders);
    }

    @Override
    protected ScrollView createNewView(Context context)
    {
        ScrollView scrollView = super.createNewView(context);
        // With fillViewport, content shorter than the scroll view is stretched to the viewport
        // height instead of keeping its natural height.
        scrollView.setFillViewport(true);
        return scrollView;
    }

    private XMLSceneViewBuilder createScrollViewBuilder()
    {
        XMLSceneViewBuilder scrollViewBuilder = new XMLSceneViewBuilder();
        scrollViewBuilder.setViewName(XMLSceneViewNames.ANDROID_SCROLL_VIEW);
        scrollViewBuilder.addChildViewBuilder(contentViewBuilder);
        // Each call creates a new size attribute, so the inner builder and the content builder
        // never share one attribute object.
        scrollViewBuilder.addAttribute(createContentSizeAttribute());
        scrollViewBuilder.addAttribute(createAutoresizingMaskAttribute());
        return scrollViewBuilder;
    }

    private static IXMLSceneAttribute createAutoresizingMaskAttribute()
    {
        IXMLSceneAttribute autoresizingMask = new PAutoresizingMaskAttribute();
        // The mask value is the space-separated enum names, here "FlexibleWidth FlexibleHeight".
        autoresizingMask.setupValue(AutoresizingMask.FlexibleWidth.name() + " " + AutoresizingMask.FlexibleHeight.name());
        return autoresizingMask;
    }

    private void setupContentViewBuilder()
    {
        contentViewBuilder.setViewName("view");
        contentViewBuilder.addAttribute(createContentSizeAttribute());
        contentViewBuilder.addAttribute(createContentIdAttribute());
        contentViewBuilder.addAttribute(createAutoresizingMaskAttribute());
    }

    private static PIdAttribute createContentIdAttribute()
    {
        PIdAttribute scrollViewContentId = new PIdAttribute();
        scrollViewContentId.setupValue("scroll_view_content");
        return scrollViewContentId;
    }

    private static IXMLSceneAttribute createContentSizeAttribute()
    {
        PSizeAttribute contentSizeAttribute = new PSizeAttribute();
        contentSizeAttribute.setupValue("{100%,100%}");
        return contentSizeAttribute;
    }

    @Override
    public IXMLSceneConcreteViewBuilder<ScrollView> addChildViewBuilders(Collection<XMLSceneViewBuilder> xmlSceneViewBuilders)
    {
        // Every child goes under the content view, so after construction nothing more is added
        // directly to the scroll view.
        for (XMLSceneViewBuilder childViewBuilder : xmlSceneViewBuilders)
        {
            contentViewBuilder.addChildViewBuilder(childViewBuilder);
        }
        return this;
    }

    @Override
    public void setWidth(PSizeDimension width)
    {
        super.setWidth(width);
    }

    @Override
    public IXMLSceneConcreteViewBuilder<ScrollView> addAttributes(Collection<IXMLSceneAttribute> attributes)
    {
        Collection<IXMLSceneAttribute> scrollViewAttributes = new ArrayList<IXMLSceneAttribute>();

        // Null or empty input still reaches super.addAttributes, with an empty collection.
        if (attributes != null && attributes.size() > 0)
        {
            for (IXMLSceneAttribute attribute : attributes)
            {
                if (isContentSpecificAttribute(attribute))
                {
                    contentViewBuilder.addAttribute(attribute);
                }
                else
                {
                    scrollViewAttributes.add(attribute);
                }
            }
        }
        return super.addAttributes(scrollViewAttributes);
    }

    /**
     * Only PLayoutAttribute is routed to the content view; any other attribute type, such as an id
     * or size, stays on the scroll view.
     */
    private boolean isContentSpecificAttribute(IXMLSceneAttribute attribute)
    {
        if (attribute instanceof PLayoutAttribute)
        {
            return true;
        }
        return false;
    }
}
