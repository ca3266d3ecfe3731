/*
 * Pins a built view to one side of its parent. It uses gravity for linear-layout parameters and an
 * align-to-parent rule for the custom layout's parameters. The side is chosen once during setup
 * and applied only in the finished-view phase; the other phases do nothing.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;

public class PPositionAttribute implements IXMLSceneAttribute {

    enum Position {
        left, right, top, bottom
    }

    private Position position;

    @Override
    public void setupValue(String value) {
        // Empty text and any string that is not exactly a constant name fall back to left; valueOf
        // is case-sensitive, so 'Right' also gives left.
        if (TextUtils.isEmpty(value)) {
            position = Position.left;
            return;
        }
        try {
            position = Position.valueOf(value);
        } catch (IllegalArgumentException ex) {
            position = Position.left;
        }
    }

    @Override
    public void apply(BuildingResult result) {
        if (result == null || result.view == null) {
            return;
        }
        ViewGroup.LayoutParams lp = result.view.getLayoutParams();
        if (lp == null) {
            return;
        }
        // Parameters of any other type are left as they are, but the view still requests a new
        // layout and redraw.
        if (lp instanceof LinearLayout.LayoutParams) {
            applyPosition((LinearLayout.LayoutParams) lp);
        } else if (lp instanceof PCustomLayout.LayoutParams) {
            applyPosition((PCustomLayout.LayoutParams) lp);
        }
        result.view.requestLayout();
        result.view.invalidate();
    }

    /**
     * Adds one ALIGN_PARENT rule for the chosen side; this method does not clear rules already on
     * the parameters.
     */
    private void applyPosition(PCustomLayout.LayoutParams lp) {
        int verb = -1;
        switch (position) {
            case left:
                verb = RelativeLayout.ALIGN_PARENT_LEFT;
                break;
            case right:
                verb = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
            case top:
                verb = RelativeLayout.ALIGN_PARENT_TOP;
                break;
            case bottom:
                verb = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            default:
                return;
                }
    	lp.addRule(verb);
        }
        
    /**
     * Gravity here is the child's placement within a LinearLayout and is replaced outright, so
     * this attribute alone cannot combine left with top.
     */
    private void applyPosition(LinearLayout.LayoutParams lp) {
            switch (position) {
                case left:
                    lp.gravity = Gravity.LEFT;
                    break;
                case right:
                    lp.gravity = Gravity.RIGHT;
                    break;
                case top:
                    lp.gravity = Gravity.TOP;
                    break;
                case bottom:
                    lp.gravity = Gravity.BOTTOM;
                    break;
                default:
                    return;

            }
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder result) {
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder, IXMLSceneConcreteViewBuilder viewBuilder) {
    }
}
