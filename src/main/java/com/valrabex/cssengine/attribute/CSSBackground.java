/*
 * Holds a view's CSS background, which is either a parsed color or an image path, plus tile mode,
 * size and position. setupValue decides between color and path, and the size and position setters
 * are called by the background-size and background-position attributes through setupToBackground.
 * applyTo turns this state into a ColorDrawable or a CSSBitmapDrawable, sets tiling, size and
 * position on the bitmap, and installs the result on the view. clone and override carry over only
 * fields that differ from their unset markers: null, or COLOR_DEFAULT_VALUE for color.
 */
package com.valrabex.cssengine.attribute;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.CSSUtil;
import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.drawable.CSSBitmapDrawable;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSBackground implements ICSSAttribute {

	private static final String blankStr = "";

	/**
	 * Starts as the unset marker, so applyTo draws no color until setupValue or setColor stores a
	 * real one.
	 */
	private Integer color = CSSBackground.COLOR_DEFAULT_VALUE;
	private String path;
	private CSSDimension width;
	private CSSDimension height;
	private CSSBackgroundRepeat.TileMode tileMode = TILE_MODE_DEFAULT_VALUE;
	private CSSDimension positionX;
	private CSSDimension positionY;

	/**
	 * Marks color as unset; the comparisons against it unbox the Integer field and compare the int
	 * values.
	 */
	public static final int COLOR_DEFAULT_VALUE = Integer.MIN_VALUE;
	public static final CSSBackgroundRepeat.TileMode TILE_MODE_DEFAULT_VALUE = CSSBackgroundRepeat.TileMode.Repeat;

	public static enum Repeat {BOTH, X, Y, NO}

	@Override
	public void adjustLayout(View view, CSSStyle style) {

	}

	@Override
	public void adjustMeasure(View view, CSSMeasureParams params) {

	}

	@Override
	public CSSBackground clone() {
		// Position dimensions are cloned, while width, height, tile mode and path are copied by
		// reference into the new instance.
		CSSBackground clone = new CSSBackground();
		if (this.width != null) {
			clone.width = this.width;
		}
		if (this.height != null) {
			clone.height = this.height;
		}
		if (this.tileMode != null) {
			clone.tileMode = this.tileMode;
		}
		if (this.color != COLOR_DEFAULT_VALUE) {
			clone.color = this.color;
		}
		if (this.path != null) {
			clone.path = this.path;
		}
		if (this.positionX != null) {
			clone.positionX = this.positionX.clone();
		}
		if (this.positionY != null) {
			clone.positionY = this.positionY.clone();
		}
		return clone;
	}

	public CSSBackground repeat(CSSBackgroundRepeat.TileMode mode) {
		this.tileMode = mode;
		return this;
	}

	@Override
	public String getValue() {
		return width + " " + height;
	}

	@Override
	public void applyTo(CSSStyle style, View view) {
		Drawable drawable = null;
		// In the layout editor a color is set directly with setBackgroundColor and the method
		// returns, skipping the drawable path.
		if (color != COLOR_DEFAULT_VALUE) {
			if (!view.isInEditMode()) {
				drawable = new ColorDrawable(color);
			} else {
				view.setBackgroundColor(color);
				return;
			}
		}

		// This runs after the color step, so a loaded bitmap replaces a color drawable; if the
		// image lookup returns null, the color drawable from above is kept. In edit mode an image
		// background draws nothing.
		if (path != null) {
			if (!view.isInEditMode()) {
				Bitmap bmp = CSSEngine.assetsContext().getImage(view.getContext(), path);
				if (bmp != null) {
					drawable = new CSSBitmapDrawable(view.getContext().getResources(), bmp);	
				}
			} else {
				return;
			}
		}
		// Tiling applies only to bitmap drawables. Fill keeps the drawable's default tiling,
		// NoRepeat clears both axes by passing null, and any enum value not listed falls to FILL
		// gravity.
		if (tileMode != null && drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			switch (tileMode) {
				case Repeat:
					bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					break;
				case Fill:
					break;
				case RepeatX:
					bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
					break;
				case RepeatY:
					bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
					break;
				case NoRepeat:
					bitmapDrawable.setTileModeXY(null, null);
					break;
				default:
					bitmapDrawable.setGravity(Gravity.FILL);
					break;
			}
		}
		// Reached when there is neither a color nor a loadable image, so the view's current
		// background is left untouched.
		if (drawable == null) {
			return;
		}
		if (drawable instanceof CSSBitmapDrawable) {
			CSSBitmapDrawable bitmapDrawable = (CSSBitmapDrawable) drawable;
			bitmapDrawable.setSize(width, height);
			bitmapDrawable.setPosition(positionX, positionY);
		}
		CSSUtil.setViewBackground(view, drawable);
	}

	@Override
	public void setupValue(String value) {
		if (TextUtils.isEmpty(value)) {
			return;
		}
		try {
			// For example "#ff0000" parses as a color and clears path. "url(../img/bg.png)" makes
			// parseColor throw, so it becomes the path "img/bg.png"; every occurrence of each
			// stripped token is removed. An empty or null value keeps the previous state.
			this.color = Color.parseColor(value);
			path = null;
		} catch (IllegalArgumentException e) {
			// parse color failed, now set as a bitmap path
			path = value.replace("url(", "").replace(")", "").replace("../", "");
			color = COLOR_DEFAULT_VALUE;
		}
	}

	@Override
	public void override(ICSSAttribute newAttr) {
		// Copies this attribute's set fields onto newAttr, the opposite of the receiver being
		// changed. A non-background argument throws ClassCastException from the cast.
		CSSBackground bgAttr = (CSSBackground) newAttr;
		if (width != null) {
			bgAttr.width = width;
		}
		if (height != null) {
			bgAttr.height = height;
		}
		if (positionX != null) {
			bgAttr.positionX = positionX;
		}
		if (positionY != null) {
			bgAttr.positionY = positionY;
		}
		if (tileMode != null) {
			bgAttr.tileMode = tileMode;

		}
		if (color != COLOR_DEFAULT_VALUE) {
			bgAttr.color = color;
		}
		if (path != null) {
			bgAttr.path = path;
		}
	}

	public CSSBackgroundRepeat.TileMode getTileMode() {
		return tileMode;
	}

	public Integer getColor() {
		return color;
	}

	public String getPath() {
		return path;
	}

	public CSSDimension getPositionX() {
		return positionX;
	}

	public CSSDimension getPositionY() {
		return positionY;
	}

	public CSSDimension getWidth() {
		return width;
	}

	public CSSDimension getHeight() {
		return height;
	}

	public void setTileMode(CSSBackgroundRepeat.TileMode tileMode) {
		this.tileMode = tileMode;
	}

	public void setColor(Integer color) {
		this.color = color;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPositionX(CSSDimension positionX) {
		this.positionX = positionX;
	}

	public void setPositionY(CSSDimension positionY) {
		this.positionY = positionY;
	}

	public void setWidth(CSSDimension width) {
		this.width = width;
	}

	public void setHeight(CSSDimension height) {
		this.height = height;
	}

	public void position(CSSDimension x, CSSDimension y) {
		positionX = x;
		positionY = y;
	}
	public void setSize(CSSDimension width, CSSDimension height) {
		this.width = width;
		this.height = height;
	}
}
