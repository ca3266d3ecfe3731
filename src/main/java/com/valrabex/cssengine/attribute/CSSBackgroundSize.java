/*
 * Parses a background-size value into width and height dimensions and passes them to a
 * CSSBackground through setupToBackground. That background then sizes its bitmap drawable from
 * them in applyTo. The class's own applyTo and layout hooks do nothing.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * one value sets background size, both width and height
 * two values sets background size, first for width, second for height
 */
public class CSSBackgroundSize implements ICSSAttribute, CSSBackgroundModifier {
	private static final String attributeValueSplitPattern = "\\s+";

	CSSDimension width = null;
	CSSDimension height = null;
	
	@Override
	public CSSBackgroundSize clone() {
		CSSBackgroundSize clone = new CSSBackgroundSize();
		// The clone shares the same dimension objects rather than copies.
		clone.width = width;
		clone.height = height;
		return clone;
	}

	@Override
	public void override(ICSSAttribute newAttr) {
		if (newAttr instanceof CSSBackgroundSize) {
			CSSBackgroundSize bgSize = (CSSBackgroundSize) newAttr;
			// Writes this size onto newAttr, including null fields, and ignores arguments of other
			// types.
			bgSize.width = width;
			bgSize.height = height;
		}
	}

	@Override
	public void setupValue(String value) {
		String[] values = value.split(attributeValueSplitPattern);
		if (values.length == 0) {
			return;
		}
		width = new CSSDimension();
		width.setupValue(values[0]);
		if (values.length > 1) {
			height = new CSSDimension();
			height.setupValue(values[1]);
		}
		// With one value both axes share one CSSDimension object, so "20px" sets width and height
		// to the same 20px instance.
		if (height == null) {
			height = width;
		}
	}
	
	@Override
	public String getValue() {
		return width + " " + height;
	}

	@Override
	public void setupToBackground(CSSBackground background) {
		if (background == null) {
			return;
		}
		background.setWidth(width);
		background.setHeight(height);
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
