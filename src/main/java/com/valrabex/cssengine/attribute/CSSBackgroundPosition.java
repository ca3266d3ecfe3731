/*
 * Parses a background-position value into x and y dimensions and hands them to a CSSBackground
 * through setupToBackground. Its own applyTo and layout hooks do nothing, so the position only
 * takes effect when that background is applied.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSDimensionType;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSBackgroundPosition implements ICSSAttribute, CSSBackgroundModifier {
	private static final String fiftyStr = "50%";
	private static final String attributeValueSplitPattern = "\\s+";

	/**
	 * Both stay null until setupValue runs, and setupToBackground passes them on even when null.
	 */
	CSSDimension x = null;
	CSSDimension y = null;
	
	@Override
	public CSSBackgroundPosition clone() {
		CSSBackgroundPosition clone = new CSSBackgroundPosition();
		clone.x = x;
		clone.y = y;
		return clone;
	}

	@Override
	public void override(ICSSAttribute newAttr) {
		if (newAttr instanceof CSSBackgroundPosition) {
			CSSBackgroundPosition bgPos = (CSSBackgroundPosition) newAttr;
			// Writes this position onto newAttr, including null axes, and ignores arguments of
			// other types.
			bgPos.x = x;
			bgPos.y = y;
		}
	}

	@Override
	public void setupValue(String value) {
		// An all-whitespace value splits into no parts and is ignored. Leading whitespace yields
		// an empty first part, so "  10px" gives x as "" (read as 50%) and y as 10px.
		String[] values = value.split(attributeValueSplitPattern);
		if (values.length == 0) {
			return;
		}
		x = new CSSDimension();
		x.setupValue(values[0]);
		if (values.length > 1) {
			y = new CSSDimension();
			y.setupValue(values[1]);
		}
		// One value only: the other axis is centered at 50%, so "10px" means 10px 50%.
		// A lone "top" or "bottom" sets y, and x is centered instead.
		if (y == null) {
			y = new CSSDimension();
			y.setupValue(fiftyStr);
			if ("top".equalsIgnoreCase(values[0]) || "bottom".equalsIgnoreCase(values[0])) {
				// "top" was parsed into x as 0%, so swapping gives x 50% and y 0%. A lone "bottom"
				// likewise gives x 50% and y 100%.
				CSSDimension vertical = x;
				x = y;
				y = vertical;
			}
		}
	}
	
	@Override
	public String getValue() {
		return x + " " + y;
	}

	@Override
	public void setupToBackground(CSSBackground background) {
		if (background == null) {
			return;
		}
		background.setPositionX(x);
		background.setPositionY(y);
	}

	@Override
	public void adjustLayout(View view, CSSStyle style) {

	}

	@Override
	public void adjustMeasure(View view, CSSMeasureParams params) {

	}

	@Override
	public void applyTo(CSSStyle style, View view) {

	}

}
