/*
 * Lays children out in a line through the parent strategy, then centers them across that line. On
 * a LinearLayout it does this by setting the layout's gravity. Otherwise it adds a RelativeLayout
 * centering rule to each child whose params are PCustomLayout's.
 */
package co.midalor.xmlscene.view.layout;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.PCustomLayout;

import java.util.List;

/**
 * Stacks the children as {@link LinearViewLayoutStrategy} does and centers them across the
 * stacking direction: horizontally in a vertical stack, vertically in a horizontal one.
 */
public class CenterLinearViewLayoutStrategy extends LinearViewLayoutStrategy {

    public CenterLinearViewLayoutStrategy(String data) {
        super(data);
    }

    @Override
    public void apply(View view, List<BuildingResult> uiElements) {
        // The parent places the children first; the centering below only adds to that placement.
        super.apply(view, uiElements);

        // A LinearLayout centers through its own gravity, so its children's params are left
        // untouched.
        if (view instanceof LinearLayout) {
            ((LinearLayout) view).setGravity(isVertical ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
            return;
        }

        // A vertical stack gives each child CENTER_HORIZONTAL, a horizontal one CENTER_VERTICAL.
        // PCustomLayout.LayoutParams are RelativeLayout's, so these verbs apply to them.
        int verb = isVertical ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.CENTER_VERTICAL;
        for (BuildingResult element : uiElements) {
            // Null entries and entries without a view are skipped; params of any other type get no
            // rule.
            if (element == null || element.view == null) {
                continue;
            }
            ViewGroup.LayoutParams lp = element.view.getLayoutParams();
            if (lp instanceof PCustomLayout.LayoutParams) {
                ((PCustomLayout.LayoutParams) lp).addRule(verb);
            }
        }
    }
}
