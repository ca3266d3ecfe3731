/*
 * Resolves a CSS font-family list to a Typeface and sets it on TextViews. setupValue stores the
 * raw list and drops the cached Typeface, and applyTo resolves it on demand through getType. The
 * cache is reused only when its style (bold, italic and so on) matches the view's current typeface
 * style. Resolution asks the engine's asset context for each listed family in order and falls back
 * to the default typeface in that style.
 */
package com.valrabex.cssengine.attribute;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valrabex.cssengine.CSSAssetsContext;
import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSFontFamily implements ICSSAttribute,
		ICSSInheritableAttribute {

	/**
	 * The last resolved typeface, shared with clones and override targets. It is recomputed
	 * whenever a view with a different style is styled.
	 */
	Typeface type;
	private String fontString;

	public static final String BLANK_STR = "";
	public static final String COMMA_STR = ",";
	public static final String QUOTE_STR = "\"";

	public CSSFontFamily() {
	}

	@Override
	public void adjustLayout(View view, CSSStyle style) {

	}

	@Override
	public void adjustMeasure(View view, CSSMeasureParams params) {

	}

	@Override
	public void applyTo(CSSStyle style, View view) {
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Typeface oldType = textView.getTypeface();
			textView.setTypeface(getType(view.getContext(), oldType));
		}
	}

	private Typeface getType(Context context, Typeface oldType) {
		// A view without a typeface is treated as NORMAL style.
		int oldTypeStyle = (oldType != null ? oldType.getStyle() : Typeface.NORMAL);
		// Once resolved, the cached type is reused for views with the same style.
		if (type != null && type.getStyle() == oldTypeStyle) {
			return type;
		}
		// Clearing first means a failed lookup cannot leave a stale typeface. When no family
		// string is set, getType returns null.
		type = null;
		setupTypeField(context, oldTypeStyle);
		return type;
	}

	private void setupTypeField(Context context, int oldTypeStyle) {
		if (TextUtils.isEmpty(fontString)) {
			type = null;
			return;
		}
		CSSAssetsContext assetsContext = CSSEngine.assetsContext();
		// For example "\"Roboto\", serif" yields "roboto" and "serif"; spaces around names are
		// trimmed.
		final String[] fonts = fontString.split(COMMA_STR);
		// The first family the asset context resolves wins, and each miss is logged. Without an
		// asset context every family misses and the default typeface is used.
		for (String font : fonts) {
			font = font.replace(QUOTE_STR, BLANK_STR).trim().toLowerCase();
			if (assetsContext != null) {
				type = assetsContext.getFont(context, font, oldTypeStyle);
			}
			if (type != null) {
				break;
			} else {
				Log.e("font", "no font for " + font);
			}
		}
		if(type == null) {
			type =Typeface.create(Typeface.DEFAULT, oldTypeStyle);
		}
	}
	@Override
	public void setupValue(String value) {
		fontString = value;
		type = null;
	}

	@Override
	public String getValue() {
		// Stays blank until a typeface has been resolved by applyTo.
		if (type == null) {
			return BLANK_STR;
		}
		return type.toString();
	}

	@Override
	public ICSSAttribute clone() {
		CSSFontFamily attr = new CSSFontFamily();
		attr.type = this.type;
		attr.fontString = this.fontString;
		return attr;
	}

	@Override
	public void override(ICSSAttribute newAttr) {
		// Writes this family and its cached typeface onto newAttr. Any other attribute type throws
		// ClassCastException.
		CSSFontFamily attr = (CSSFontFamily) newAttr;
		attr.type = this.type;
		attr.fontString = this.fontString;
	}

}
