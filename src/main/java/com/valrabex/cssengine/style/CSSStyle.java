/*
 * Keeps style attributes grouped by state name and drives them through applying, measuring and
 * layout. addAttribute keeps one attribute per concrete class for each state. apply runs the
 * default state and then the active state, turning an active-state background change into a
 * pressed-state drawable. adjustLayout first fills the public box fields, then lets that state's
 * attributes read and change them through this object.
 */
package com.valrabex.cssengine.style;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;

import com.valrabex.cssengine.CSSUtil;
import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.attribute.ICSSInheritableAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CSSStyle {
    /**
     * Values for the positioning field, which starts as STATIC.
     */
    public static final int ABSOLUTE = 2;
    public static final int RELATIVE = 1;
    public static final int STATIC = 0;
    /**
     * Box fields are overwritten at the start of every adjustLayout call and then adjusted by the
     * attributes.
     */
    public int bottom;
    public int elementHeight;
    public int elementWidth;
    public int left;
    public int parentBottom;
    public int parentLeft;
    public int parentRight;
    public int parentTop;
    public int positioning = 0;
    public int right;
    /**
     * Keyed by state name; through addAttribute each set holds at most one attribute of each
     * class.
     */
    public final HashMap<String, Set<ICSSAttribute>> stateAttributes = new HashMap<String, Set<ICSSAttribute>>();
    public int top;

    public void addAttributes(String state, Collection<ICSSAttribute> attributes) {
        // A null state or a null or empty collection adds nothing.
        if (state != null && attributes != null && attributes.size() != 0) {
            for (ICSSAttribute attribute : attributes) {
                addAttribute(state, attribute);
            }
        }
    }

    public void addAttribute(String state, ICSSAttribute attribute) {
        Set<ICSSAttribute> attributes = this.stateAttributes.get(state);
        if (attributes != null) {
            for (ICSSAttribute presentAttribute : attributes) {
                // On a class match, override is called on the incoming attribute with the stored
                // one, and the incoming attribute is not added to the set.
                if (attribute.getClass().equals(presentAttribute.getClass())) {
                    attribute.override(presentAttribute);
                    return;
                }
            }
            // A clone is stored rather than the caller's instance.
            attributes.add(attribute.clone());
            return;
        }
        Set<ICSSAttribute> newAttributes = new HashSet<ICSSAttribute>();
        this.stateAttributes.put(state, newAttributes);
        newAttributes.add(attribute.clone());
    }

    public void apply(View view) {
        if (view != null) {
            applyAttributes(this.stateAttributes.get(States.Default.stateName), view);
            // Captured after the default attributes, so the default background becomes the
            // fallback drawable.
            Drawable initialDrawable = view.getBackground();
            applyAttributes(this.stateAttributes.get(States.Active.stateName), view);
            // A changed background in the active state becomes the pressed-state drawable.
            if (view.getBackground() != initialDrawable) {
                StateListDrawable drawable = new StateListDrawable();
                // StateListDrawable uses the first matching entry, so the pressed state must be
                // added before the wildcard, which matches every state.
                drawable.addState(new int[]{android.R.attr.state_pressed}, view.getBackground());
                drawable.addState(StateSet.WILD_CARD, initialDrawable);
                CSSUtil.setViewBackground(view, drawable);
            }
        }
    }

    private void applyAttributes(Set<ICSSAttribute> attributes, View view) {
        if (attributes != null) {
            for (ICSSAttribute attribute : attributes) {
                attribute.applyTo(this, view);
                // Inheritable attributes are applied again to every descendant of the view.
                if (attribute instanceof ICSSInheritableAttribute) {
                    applyAttributeToEveryChild(attribute, view);
                }
            }
        }
    }

    /**
     * Depth-first walk: each child gets the attribute, then its own children do.
     */
    private void applyAttributeToEveryChild(ICSSAttribute attribute, View nestedParentView) {
        if (nestedParentView instanceof ViewGroup) {
            ViewGroup nestedParentGroup = (ViewGroup) nestedParentView;
            for (int i = 0; i < nestedParentGroup.getChildCount(); i++) {
                View nestedParentChild = nestedParentGroup.getChildAt(i);
                attribute.applyTo(this, nestedParentChild);
                applyAttributeToEveryChild(attribute, nestedParentChild);
            }
        }
    }

    public void adjustMeasure(String state, View view, CSSMeasureParams measureParams) {
        Set<ICSSAttribute> attributes = this.stateAttributes.get(state);
        if (attributes != null) {
            for (ICSSAttribute attribute : attributes) {
                attribute.adjustMeasure(view, measureParams);
            }
        }
    }

    public void adjustLayout(String state, View view, Rect parentContainer, int measuredWidth, int measuredHeight, int positionYOffset) {
        this.parentLeft = parentContainer.left;
        this.parentTop = parentContainer.top;
        this.parentRight = parentContainer.right;
        this.parentBottom = parentContainer.bottom;
        this.elementWidth = measuredWidth;
        this.elementHeight = measuredHeight;
        // Starting box before attributes run, e.g. parent left 10, offset 40, measured 100x20
        // gives left 10, top 40, right 110, bottom 60.
        this.left = this.parentLeft;
        this.top = positionYOffset;
        this.right = this.left + this.elementWidth;
        this.bottom = this.top + this.elementHeight;
        Set<ICSSAttribute> attributes = this.stateAttributes.get(state);
        if (attributes != null) {
            for (ICSSAttribute attribute : attributes) {
                attribute.adjustLayout(view, this);
            }
        }
    }
}
