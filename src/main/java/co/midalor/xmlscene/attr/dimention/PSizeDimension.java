/*
 * Converts a size dimension to pixels, either through Android's dip conversion or by scaling to
 * the screen's shorter side. It can also add a related size, such as a parent's, or take a
 * percentage of it.
 */
package co.midalor.xmlscene.attr.dimention;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import co.midalor.xmlscene.util.XMLSceneUtils;

public class PSizeDimension extends PDimension{

	public PSizeDimension(PDimension other) {
		super(other);
	}

	public PSizeDimension(DimensionType type, float value,
			boolean isPercent, boolean basedOnParentSize) {
		super(type, value, isPercent, basedOnParentSize);
	}

	public PSizeDimension(DimensionType type, float value, boolean isPercent) {
		super(type, value, isPercent);
	}

	public PSizeDimension(DimensionType type, float value) {
		super(type, value);
	}

	public PSizeDimension(DimensionType type) {
		this(type, 0);
	}
	
	
	public float getDipValue(Context context, Float percentageRelatedValue) {
		if (percentageRelatedValue==null){
			percentageRelatedValue = 0f;
		}
		// Zero and negative values that are not parent-based are returned unchanged, so negative
		// special sizes pass through as they are.
		if ((value > 0 || basedOnParentSize)) {
			if (isPercent) {
				return getPercentageValue(percentageRelatedValue);
			} else {
				if (basedOnParentSize) {
					// Parent-based absolute sizes act as offsets: a related value of 300 plus a
					// converted 40 gives 340.
					return percentageRelatedValue + getDips(context);
				} else {
					return getDips(context);
				}
			}
		} else {
			return value;
		}
	}

	private float getDips(Context context) {
		if (XMLSceneUtils.scaleMode == XMLSceneUtils.ScaleMode.DIPS) {
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
		} else {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();

			// Outside DIPS mode the value is scaled by the shorter screen side over
			// fixedScaleHeight; with a 720-pixel side and a fixedScaleHeight of 360, 10 becomes
			// 20.
			if (metrics.heightPixels > metrics.widthPixels) {
				return value * ((float)metrics.widthPixels/XMLSceneUtils.fixedScaleHeight);
			} else {
				return value * ((float)metrics.heightPixels/XMLSceneUtils.fixedScaleHeight);
			}
		}
	}
	
	public float getDipValue(Context context) {
		return getDipValue(context, null);
	}
}
