/*
 * Base for builders that turn a set of attributes and child builders into an Android view tree.
 * build runs in a fixed order: the onStartBuild hook, each attribute's pre-build step,
 * createNewView from the subclass, recursive building and insertion of the children, the
 * onFinishedBuild hook, a padding and background reset, and finally applying every attribute to
 * the result. Attributes live in an insertion-ordered set and are used in the reverse of
 * AttributeComparator's order. That sorted order is cached and rebuilt only after something is
 * added. Width and height start as WRAP_CONTENT until something sets them.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.XMLSceneLog;
import co.midalor.xmlscene.attr.AttributeComparator;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class AbsPConcreteViewBuilder<V extends View> implements IXMLSceneConcreteViewBuilder<V> {

    /**
     * Stored through setParentView and read back by subclasses; for example, AbsPWidgetBuilder
     * passes it on when it creates its content builder.
     */
    private View parentView;
    private IOnTapListenerProvider onTapListenerProvider;

    //deffault values
    private PSizeDimension width = new PSizeDimension(PDimension.DimensionType.WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Both dimensions default to WRAP_CONTENT until an attribute or a subclass replaces them.
     */
    private PSizeDimension height = new PSizeDimension(PDimension.DimensionType.HEIGHT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Handed to every attribute's onPreBuildView, so attributes can consult the enclosing builder
     * before this view exists.
     */
    private IXMLSceneConcreteViewBuilder parentBuilder;

    protected AbsPConcreteViewBuilder() {
    }

    /**
     * Skips attributes when there is no view to act on, so an attribute reached through this path
     * always sees a non-null view. Subclasses can override this to apply attributes differently.
     */
    protected void applyAttribute(IXMLSceneAttribute attribute, BuildingResult<V> buildingResult) {
        if (attribute != null && buildingResult != null && buildingResult.view != null) {
            attribute.apply(buildingResult);
        }
    }

    @Override
    public IXMLSceneConcreteViewBuilder<V> addAttributes(Collection<IXMLSceneAttribute> attributes) {
        // Duplicates by equality are dropped by the LinkedHashSet. Every element that goes through
        // the overridden add marks the sorted cache stale, even when it is a duplicate.
        this.attributes.addAll(attributes);

        return this;
    }

    @Override
    public IXMLSceneConcreteViewBuilder<V> addChildViewBuilders(Collection<XMLSceneViewBuilder> builders) {
        // Children are built and inserted later, in the order they were added here.
        childViewBuilders.addAll(builders);

        return this;
    }

    @Override
    public final BuildingResult<V> build(Context context) {
        onStartBuild(context);

        List<BuildingResult> buildingResults;
        // Runs before the view exists, so attributes can act on this builder and its parent before
        // creation. It uses the same sorted order as the later apply pass.
        for (IXMLSceneAttribute attribute : getSortedAttributes()) {
            attribute.onPreBuildView(context, parentBuilder, this);
        }

        V view = createNewView(context);
        // Children are built and added before this view's own attributes are applied, so the
        // result already holds the child results when the attributes see it.
        buildingResults = insertChildViews(view, childViewBuilders);

        onFinishedBuild(view);

        if (view == null) {
            XMLSceneLog.e(getClass().getName(), "null view created for " + getClass().getName());
        } else {
            //pviews are not background transparent. so take out min. at very least it's padding that set by default
            view.setPadding(0, 0, 0, 0);
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        // Attributes are applied after the padding and background reset above, so any padding or
        // background attribute overrides that reset.
        BuildingResult<V> result = new BuildingResult<V>(this, view, buildingResults);
        applyAttributes(result);

        return result;
    }

    /**
     * The default path always adds each child view to the parent.
     */
    protected List<BuildingResult> insertChildViews(View parentView, Collection<XMLSceneViewBuilder> builders) {
        return insertChildViews(parentView, builders, true);
    }

    /**
     * With insert set to false, children are built but left detached, and their results are still
     * returned in order. A builder whose concrete builder is null leaves no entry, so three
     * builders with one null produce two results.
     */
    protected List<BuildingResult> insertChildViews(View parentView, Collection<XMLSceneViewBuilder> childBuilders,
                                                    boolean insert) {
        // Children are built with the parent view's context, so parentView must not be null here.
        Context context = parentView.getContext();

        List<BuildingResult> results = new ArrayList<BuildingResult>(childBuilders.size());
        for (XMLSceneViewBuilder builder : childBuilders) {
            // The child builder receives this builder and the parent view, so it knows which
            // builder and view it sits under.
            IXMLSceneConcreteViewBuilder concreteViewBuilder = builder.createConcreteViewBuilder(context, this, parentView);
            if (concreteViewBuilder == null) {
                continue;
            }

            // Each child runs its own full build, so whole subtrees are built depth-first.
            BuildingResult buildingResult = concreteViewBuilder.build(context);
            if (insert) {
                insertView(parentView, buildingResult.view);
            }
            results.add(buildingResult);
        }

        return results;
    }

    /**
     * A parent that is not a ViewGroup cannot hold children, so the child is silently not added.
     * addView uses the child's existing layout params, or defaults if it has none.
     */
    protected void insertView(View parentView, View childView) {
        if (childView == null || parentView == null) {
            return;
        }

        if (parentView instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup) parentView;

            parentViewGroup.addView(childView);
        }
    }

    @Override
    public void applyAttributes(BuildingResult<V> buildingResult) {
        if (attributes == null || buildingResult == null) {
            return;
        }

        for (IXMLSceneAttribute attribute : getSortedAttributes()) {
            applyAttribute(attribute, buildingResult);
        }
    }

    private ArrayList<IXMLSceneAttribute> sortedAttributes;
    private boolean attributesListChanged = false;

    /**
     * Rebuilds the cached copy on first use and after any add, then sorts it with the reversed
     * comparator, so attributes that AttributeComparator ranks highest come first. Clearing the
     * flag before copying means an add that lands during the copy marks the cache stale again.
     */
    private ArrayList<IXMLSceneAttribute> getSortedAttributes() {
        if (sortedAttributes == null || attributesListChanged) {
            attributesListChanged = false;
            sortedAttributes = new ArrayList<IXMLSceneAttribute>(attributes);
            Collections.sort(sortedAttributes, attributeComparator);
        }

        return sortedAttributes;
    }

    //*****************************************************************************************************************
    // Override Methods and Callbacks
    //*****************************************************************************************************************
    //

    @Override
    public PSizeDimension getWidth() {
        return width;
    }

    @Override
    public void setWidth(PSizeDimension width) {
        this.width = width;
    }

    @Override
    public PSizeDimension getHeight() {
        return height;
    }

    @Override
    public void setHeight(PSizeDimension height) {
        this.height = height;
    }

    // Accessors /////////////////////////////////////////////////////////////////
    //

    @Override
    public IXMLSceneConcreteViewBuilder getParentBuilder() {
        return parentBuilder;
    }

    @Override
    public void setParentBuilder(IXMLSceneConcreteViewBuilder parentBuilder) {
        this.parentBuilder = parentBuilder;
    }

    @Override
    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    @Override
    public View getParentView() {
        return parentView;
    }

    @Override
    public void setOnTapListenerProvider(IOnTapListenerProvider onTapListenerProvider) {
        this.onTapListenerProvider = onTapListenerProvider;
    }

    @Override
    public IOnTapListenerProvider getOnTapListenerProvider() {
        return onTapListenerProvider;
    }

    //*****************************************************************************************************************
    // Members
    //*****************************************************************************************************************
    //

    private Comparator<IXMLSceneAttribute> attributeComparator = Collections.reverseOrder(new AttributeComparator());

    // marks the sorted attribute cache as stale whenever an attribute is added
    private Collection<IXMLSceneAttribute> attributes = Collections.synchronizedSet(new LinkedHashSet<IXMLSceneAttribute>(){
        @Override
        public boolean add(IXMLSceneAttribute object) {
            attributesListChanged = true;
            return super.add(object);
        }
    });
    /**
     * Child builders are kept in insertion order in a synchronized list.
     */
    private Collection<XMLSceneViewBuilder> childViewBuilders = Collections.synchronizedList(new ArrayList<XMLSceneViewBuilder>());

    @Override
    public Collection<IXMLSceneAttribute> getAttributes() {
        // Returns a snapshot copy, so changes made by the caller do not reach the builder or its
        // sorted cache.
        return new ArrayList<IXMLSceneAttribute>(attributes);
    }

    @Override
    public Collection<XMLSceneViewBuilder> getChildViewBuilders() {
        return new ArrayList<XMLSceneViewBuilder>(childViewBuilders);
    }

    /**
     * May return null; build then logs an error and still returns a result, but with a null view.
     */
    protected abstract V createNewView(Context context);

    /**
     * Called first in build, before any attribute's pre-build step.
     */
    protected void onStartBuild(Context context) {
    }

    /**
     * Called after the children are inserted but before the padding reset and the attributes are
     * applied; the view may be null here.
     */
    protected void onFinishedBuild(V view) {
    }
}
