/*
 * Maps the CSS visibility keywords "hidden" and "visible" to Android view visibility. setupValue
 * stores one of three traits, matching case-insensitively, and applyTo sets the view to VISIBLE or
 * INVISIBLE. INVALID leaves the view as it is. Hidden uses INVISIBLE rather than GONE, so the view
 * keeps its space in layout as in CSS.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSVisibilityAttribute implements ICSSAttribute {

    private VisibilityTrait visibilityTrait;

    /**
     * INVALID stands for an unset or unrecognized value and is the default constructor's trait.
     */
    enum VisibilityTrait {
        HIDDEN,
        VISIBLE,
        INVALID
    }

    private static final String HIDDEN_STR = "hidden";
    private static final String VISIBLE_STR = "visible";

    @Override
    public void adjustLayout(View view, CSSStyle style) {

    }

    @Override
    public void adjustMeasure(View view, CSSMeasureParams params) {

    }

    public CSSVisibilityAttribute() {
        this.visibilityTrait = VisibilityTrait.INVALID;
    }

    public CSSVisibilityAttribute(VisibilityTrait trait) {
        this.visibilityTrait = trait;
    }

    @Override
    public CSSVisibilityAttribute clone() {
        return new CSSVisibilityAttribute(this.visibilityTrait);
    }

    @Override
    public void override(ICSSAttribute newAttr) {
        if (newAttr instanceof CSSVisibilityAttribute) {
            CSSVisibilityAttribute contentAttr = (CSSVisibilityAttribute) newAttr;
            // Writes this trait onto newAttr and ignores arguments of other types.
            contentAttr.visibilityTrait = this.visibilityTrait;
        }
    }

    @Override
    public void applyTo(CSSStyle style, View view) {
        if (view == null) {
            return;
        }

        // INVALID has no case, so applyTo then leaves the view's visibility unchanged.
        switch (visibilityTrait) {
            case VISIBLE:
                view.setVisibility(View.VISIBLE);
                break;
            case HIDDEN:
                view.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void setupValue(String value) {
        // A null or unknown value becomes INVALID, because equalsIgnoreCase returns false for
        // null.
        if (HIDDEN_STR.equalsIgnoreCase(value)) {
            this.visibilityTrait = VisibilityTrait.HIDDEN;
        } else if (VISIBLE_STR.equalsIgnoreCase(value)) {
            this.visibilityTrait = VisibilityTrait.VISIBLE;
        } else {
            this.visibilityTrait = VisibilityTrait.INVALID;
        }
    }

    @Override
    public String getValue() {
        // Returns the enum name, such as "HIDDEN", not the lowercase CSS keyword.
        return visibilityTrait.name();
    }

}
