package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The layout that scene views are placed in: children sit at the top left, moved by their margins
 * and by RelativeLayout rules. Its LayoutParams are RelativeLayout's.
 */
public class PCustomLayout extends RelativeLayout {

    /**
     * All three RelativeLayout constructors are kept, so the layout can also be inflated from XML,
     * with or without a style.
     */
    public PCustomLayout(Context context) {
        super(context);
    }

    public PCustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PCustomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
