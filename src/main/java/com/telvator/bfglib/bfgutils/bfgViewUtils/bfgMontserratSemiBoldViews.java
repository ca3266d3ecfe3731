/*
 * Holds a text view and a button that apply the semi-bold typeface from bfgViewUtil in every
 * constructor. Each constructor calls super first and sets the font afterwards, so any typeface
 * applied from XML attributes is replaced. Because every constructor is covered, the font is used
 * both for views inflated from layouts and for views created in code.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class bfgMontserratSemiBoldViews {
    public static class bfgMontserratSemiBoldTextView extends AppCompatTextView {

        public bfgMontserratSemiBoldTextView(Context context) {
            super(context);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }

        public bfgMontserratSemiBoldTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }

        public bfgMontserratSemiBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }

    }

    /**
     * Gives buttons the same typeface, so button text and labels built from these classes can
     * share one weight.
     */
    public static class bfgMontserratSemiBoldButton extends AppCompatButton {

        public bfgMontserratSemiBoldButton(Context context) {
            super(context);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }

        public bfgMontserratSemiBoldButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }

        public bfgMontserratSemiBoldButton(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setTypeface(bfgViewUtil.getMontserratSemiBoldTypeface(getContext()));
        }

    }
}
