/*
 * Holds an AppCompatTextView subclass whose three constructors each apply the bold typeface from
 * bfgViewUtil after super has run. This means the font is used whether the view is inflated from
 * XML or built in code, and it replaces any typeface set through XML attributes.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class bfgMontserratBoldViews {
    public static class bfgMontserratBoldTextView extends AppCompatTextView {

        public bfgMontserratBoldTextView(Context context) {
            super(context);
            setTypeface(bfgViewUtil.getMontserratBoldTypeface(getContext()));
        }

        public bfgMontserratBoldTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(bfgViewUtil.getMontserratBoldTypeface(getContext()));
        }

        public bfgMontserratBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(bfgViewUtil.getMontserratBoldTypeface(getContext()));
        }

    }
}
