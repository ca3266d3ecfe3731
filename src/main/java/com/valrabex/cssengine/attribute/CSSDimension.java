/*
 * Turns one CSS length token into a CSSUnitValue, a number plus a unit type, for other attributes
 * to read; calcValue resolves it against a base passed in by the caller. The keywords left, top,
 * center, right and bottom map to percentages, and "auto" or null maps to CSSUnitValue.AUTO. The
 * view hooks do nothing here, and CSSFontSize adds behavior in applyTo.
 */
package com.valrabex.cssengine.attribute;

import android.view.View;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSDimensionType;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.dimension.CSSUnitValue;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSDimension implements ICSSAttribute {

	/**
	 * Stays AUTO until setupValue stores something else.
	 */
	protected CSSUnitValue unitValue = CSSUnitValue.AUTO;

	private static final String BLANK_STR = "";
	private static final String pxStr = "px";
	private static final String emStr = "em";
	private static final String percentStr = "%";
	private static final String TOP = "top";
	private static final String LEFT = "left";
	private static final String RIGHT = "right";
	private static final String BOTTOM = "bottom";
	private static final String CENTER = "center";

	@Override
	public void adjustLayout(View view, CSSStyle style) {

	}

	@Override
	public void adjustMeasure(View view, CSSMeasureParams params) {

	}

	@Override
	public CSSDimension clone() {
		CSSDimension clone = new CSSDimension();
		clone.unitValue = this.unitValue.clone();
		return clone;
	}

	@Override
	public void override(ICSSAttribute newAttr) {
		if (newAttr == null) {
			return;
		}
		if (newAttr instanceof CSSDimension) {
			CSSDimension dimensionAttribute = (CSSDimension) newAttr;
			// Copies newAttr's unit value into this dimension and shares that object with it; null
			// and other types are ignored.
			this.unitValue = dimensionAttribute.unitValue;
		}
	}

	@Override
	public void setupValue(String value) {
		// "auto" is matched ignoring case, but the position keywords are matched with equals and
		// are therefore case-sensitive.
		if (value != null && !"auto".equalsIgnoreCase(value)) {
			CSSDimensionType unitType = CSSDimensionType.UNKNOWN;
			if (parseStringConstant(value)) {
				return;
			}
			// Suffixes are checked in the order percent, px, em. For example "12.5px" gives 12.5
			// EXACT, "3em" gives 3 EM, and "10" gives 10 UNKNOWN. "abcpx" fails to parse and
			// becomes 0 EXACT.
			if (value.endsWith(percentStr)) {
				value = value.substring(0, value.lastIndexOf(percentStr));
				unitType = CSSDimensionType.PERCENT;
			} else if (value.endsWith(pxStr)) {
				value = value.substring(0, value.lastIndexOf(pxStr));
				unitType = CSSDimensionType.EXACT;
			} else if (value.endsWith(emStr)) {
				value = value.substring(0, value.lastIndexOf(emStr));
				unitType = CSSDimensionType.EM;
			}
			float floatValue = 0;
			try {
				floatValue = Float.parseFloat(value);
			} catch (NumberFormatException e) {
				floatValue = 0;
			}
			unitValue = new CSSUnitValue(floatValue, unitType);
		} else {
			unitValue = CSSUnitValue.AUTO;
		}
	}

	/**
	 * Sets unitValue and returns true for a keyword. The empty string counts as center, so an
	 * empty token becomes 50%.
	 */
	private boolean parseStringConstant(String value) {
		if (LEFT.equals(value) || TOP.equals(value)) {
			unitValue = new CSSUnitValue(0, CSSDimensionType.PERCENT);
			return true;
		} else if (CENTER.equals(value) || BLANK_STR.equals(value)) {
			unitValue = new CSSUnitValue(50, CSSDimensionType.PERCENT);
			return true;
		} else if (RIGHT.equals(value) || BOTTOM.equals(value)) {
			unitValue = new CSSUnitValue(100, CSSDimensionType.PERCENT);
			return true;
		}
		return false;
	}

	@Override
	public void applyTo(CSSStyle style, View view) {

	}

	@Override
	public String getValue() {
		return unitValue.toString();
	}

	public float calcValue(int baseLine) {
		return unitValue.calcValue(baseLine);
	}

	/**
	 * Returns a copy so callers cannot change this dimension's stored value.
	 */
	public CSSUnitValue getUnitValue() {
		if (unitValue == null) {
			return null;
		}
		return unitValue.clone();
	}

	@Override
	public String toString() {
		if (unitValue == null) {
			return "CSSDimension{unitValue=" + unitValue + "}";
		}
		return getValue();
	}

}
