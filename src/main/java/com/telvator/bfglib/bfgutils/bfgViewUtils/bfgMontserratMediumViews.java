/*
 * Holds a text view and an editable text view that both apply the medium typeface from bfgViewUtil
 * in each of their three constructors. The font is set after the superclass constructor has
 * applied any XML attributes, so it replaces a typeface given there. Covering every constructor
 * keeps the font whether the view is inflated from a layout or created in code.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class bfgMontserratMediumViews {
    public static class bfgMontserratMediumTextView extends AppCompatTextView {
        public bfgMontserratMediumTextView(Context context) {
            super(context);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }

        public bfgMontserratMediumTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }

        public bfgMontserratMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }
    }

    /**
     * The editable counterpart gets the same typeface through the same three constructors, so
     * editable fields and plain labels built from these classes share one font.
     */
    public static class bfgMontserratMediumEditTextView extends AppCompatEditText {
        public bfgMontserratMediumEditTextView(Context context) {
            super(context);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }

        public bfgMontserratMediumEditTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }

        public bfgMontserratMediumEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(bfgViewUtil.getMontserratMediumTypeface(context));
        }
    }
}
