/*
 * Sets the font size on TextViews in pixels after scaling it to the screen. The parsed value is
 * resolved against a fixed base text size. It is then multiplied by the screen's shorter side over
 * CSSEngine.fixedScaleHeight, and finally by CSSEngine.textScaleHeight.
 */
package com.valrabex.cssengine.attribute;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSFontSize extends CSSDimension implements
		ICSSInheritableAttribute {

	public static final int DEF_SYSTEM_TEXT_SIZE = 14;
	private static Integer systemTextSize = DEF_SYSTEM_TEXT_SIZE;

	@Override
	public void applyTo(CSSStyle style, View view) {
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// Only positive values are applied, so a zero or negative value leaves the TextView's
			// size unchanged.
			if(unitValue.value > 0) {
				float floatValue = unitValue.calcValue(getSystemTextSize(view));
				DisplayMetrics metrics = view.getResources().getDisplayMetrics();
				// The shorter screen side is used; for example, a portrait 1080x1920 screen
				// multiplies the size by 1080 / fixedScaleHeight.
				if(metrics.heightPixels > metrics.widthPixels){
					floatValue = floatValue * ((float) metrics.widthPixels / CSSEngine.fixedScaleHeight);
				} else {
					floatValue = floatValue * ((float) metrics.heightPixels / CSSEngine.fixedScaleHeight);
				}
				floatValue *= CSSEngine.textScaleHeight;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						floatValue);
			}
		}
		super.applyTo(style, view);
	}

	/**
	 * Ignores the view and returns the stored base, which only holds DEF_SYSTEM_TEXT_SIZE in this
	 * class.
	 */
	private int getSystemTextSize(View view) {
		return systemTextSize;
	}

	@Override
	public CSSFontSize clone() {
		CSSFontSize attr = new CSSFontSize();
		attr.unitValue = this.unitValue.clone();
		return attr;
	}

	@Override
	public void override(ICSSAttribute newAttr) {
		if (newAttr instanceof CSSFontSize) {
			CSSFontSize attr = (CSSFontSize) newAttr;
			// Gives newAttr its own copy of this value, and ignores attributes that are not font
			// sizes.
			attr.unitValue = unitValue.clone();
		}
	}

}
