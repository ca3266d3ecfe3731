/*
 * Recomputes a child view's layout params whenever its parent's layout changes, following an
 * autoresizing bitmask. The constructor records the child's width, height and margins, and takes
 * the parent's size from the parent builder. onLayoutChange compares the parent's new bounds with
 * those recorded values. It then stretches the child's size or moves its margins, on each axis
 * separately. applyMask and removeMask edit the bitmask between layouts, and isLayoutWasChanged
 * reports whether the latest callback saw a real change, for use by a pre-draw pass.
 */
package co.midalor.xmlscene.attr.autoresize_mask;

import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.ui.view.OnLayoutChangeListenerCompatible;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

public class OnAutoresizeLayoutListener implements OnLayoutChangeListenerCompatible{

	private final BuildingResult buildingResult;
	/**
	 * Combination of AutoresizingMask flags, read on every layout change, so edits through
	 * applyMask or removeMask take effect on the next one.
	 */
	private int maskBitmap;

	private int initialHeight;
	private int initialWidth;

	/**
	 * Boxed so null can mean the margins were not known at construction; onLayoutChange fills any
	 * still-null value from the margin params it sees then.
	 */
	private Integer initialLeft;
	private Integer initialTop;
	private Integer initialRight;
	private Integer initialBottom;

	/**
	 * Starts true and is overwritten by every onLayoutChange call, so it reflects only the most
	 * recent callback.
	 */
	protected boolean layoutWasNotChanged = true;

	private int initialParentWidth;
	private int initialParentHeight;

	/**
	 * Share of each margin within the sum of its axis pair, computed once on first need and then
	 * kept for later layouts.
	 */
	private boolean marginPartsInitialized = false;
	private float initialTopMarginPart;
	private float initialBottomMarginPart;

	private float initialLeftMarginPart;
	private float initialRightMarginPart;

	public OnAutoresizeLayoutListener(BuildingResult buildingResult, int maskBitmap) {
		this.maskBitmap = maskBitmap;
		this.buildingResult = buildingResult;

		ViewGroup.LayoutParams layoutParams = buildingResult.view.getLayoutParams();

		if (layoutParams != null) {
			initialHeight = layoutParams.height;
			initialWidth = layoutParams.width;
		}
		
		IXMLSceneConcreteViewBuilder parentBuilder = buildingResult.builder.getParentBuilder();
		if (parentBuilder != null) {
			// The parent size comes from the parent builder's declared dimension, converted by
			// getDipValue, not from the parent view's bounds.
			initialParentWidth = (int) parentBuilder.getWidth().getDipValue(buildingResult.view.getContext());
			initialParentHeight = (int) parentBuilder.getHeight().getDipValue(buildingResult.view.getContext());
		}
		
		// A parent size of zero or less falls back to the child's own size, so the first delta is
		// measured against the child.
		if (initialParentWidth <= 0) {
			initialParentWidth = initialWidth;
		}
		
		if (initialParentHeight <= 0) {
			initialParentHeight = initialHeight;
		}

		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
			initialLeft = mLayoutParams.leftMargin;
			initialTop = mLayoutParams.topMargin;
			initialRight = mLayoutParams.rightMargin;
			initialBottom = mLayoutParams.bottomMargin;
			
			// A zero right margin is replaced by the space left over in the parent: parent width
			// 300, child width 100 and left margin 50 give 150.
			int inferredRightMargin = initialParentWidth - initialWidth - initialLeft;
			if (initialRight == 0 && inferredRightMargin > 0) {
				initialRight = inferredRightMargin;
			}
			
			int inferredBottomMargin = initialParentHeight - initialHeight - initialTop;
			if (initialBottom == 0 && inferredBottomMargin > 0) {
				initialBottom = inferredBottomMargin;
			}
		}
	}

	public void applyMask(AutoresizingMask mask) {
		if (mask == null) {
			return;
		}
		
		maskBitmap |= mask.maskFlag;
	}

	public void removeMask(AutoresizingMask mask) {
		if (mask == null) {
			return;
		}
		
		// Checked first because XOR would otherwise set a flag that was clear.
		if (mask.isOn(maskBitmap)) {
			maskBitmap ^= mask.maskFlag;
		}
	}

	public boolean isLayoutWasChanged() {
		return !layoutWasNotChanged;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Also stores the result in layoutWasNotChanged; an unchanged layout leaves the params
		// untouched.
		if (layoutWasNotChanged(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)) return;

		ViewGroup.LayoutParams layoutParams = buildingResult.view.getLayoutParams();
		ViewGroup.MarginLayoutParams mLayoutParams = null;

		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			mLayoutParams = (ViewGroup.MarginLayoutParams)layoutParams;
		}

		if (mLayoutParams != null) {
			if (initialBottom == null) {
				initialBottom = mLayoutParams.bottomMargin;
			}
			if (initialLeft == null) {
				initialLeft = mLayoutParams.leftMargin;
			}
			if (initialRight == null) {
				initialRight = mLayoutParams.rightMargin;
			}
			if (initialTop == null) {
				initialTop = mLayoutParams.topMargin;
			}
		}

		// The callback reports the parent's bounds, so these are the parent's new width and
		// height.
		int newWidth = right - left;
		int newHeight = bottom - top;

		int parentWidthDelta = newWidth - initialParentWidth;
		int parentHeightDelta = newHeight - initialParentHeight;

		// Width takes precedence over margins: when the parent grows from 300 to 400 with a child
		// width of 100, the child becomes 200 wide and its margins stay as they are.
		if (AutoresizingMask.FlexibleWidth.isOn(maskBitmap)) {
			layoutParams.width = initialWidth + parentWidthDelta;
		} else if (AutoresizingMask.FlexibleLeftMargin.isOn(maskBitmap) && AutoresizingMask.FlexibleRightMargin.isOn(maskBitmap)) {
			if (mLayoutParams != null) {
				if (!marginPartsInitialized) {
					initMarginParts();
				}
				// The delta is split in the initial margin ratio: left 50 and right 150 give parts
				// 0.25 and 0.75, so a delta of 100 yields left 75 and right 225.
				mLayoutParams.leftMargin = initialLeft + (int)(initialLeftMarginPart * parentWidthDelta);
				mLayoutParams.rightMargin = initialRight + (int)(initialRightMarginPart * parentWidthDelta);
			} else {
				layoutParams.width = initialWidth + parentWidthDelta;
			}
		} else if (AutoresizingMask.FlexibleLeftMargin.isOn(maskBitmap)) {
			if (mLayoutParams != null) {
				// The right margin and width stay fixed and the left margin takes the rest: parent
				// 400, right 150 and width 100 give left 150.
				mLayoutParams.leftMargin = newWidth - initialRight - initialWidth;
			}
		} else if (AutoresizingMask.FlexibleRightMargin.isOn(maskBitmap)) {
			if (mLayoutParams != null) {
				mLayoutParams.rightMargin = newWidth - initialLeft - initialWidth;
			}
		}

		// Vertical handling mirrors the horizontal branches above, using heights and the top and
		// bottom margins.
		if (AutoresizingMask.FlexibleHeight.isOn(maskBitmap)) {
			layoutParams.height = initialHeight + parentHeightDelta;
		} else if (AutoresizingMask.FlexibleTopMargin.isOn(maskBitmap) && AutoresizingMask.FlexibleBottomMargin.isOn(maskBitmap)) {
			if (mLayoutParams != null) {
				if (!marginPartsInitialized) {
					initMarginParts();
				}
				mLayoutParams.topMargin = initialTop + (int)(initialTopMarginPart * parentHeightDelta);
				mLayoutParams.bottomMargin = initialBottom + (int)(initialBottomMarginPart * parentHeightDelta);
			} else {
				layoutParams.height = initialHeight + parentHeightDelta;
			}
		} else if (AutoresizingMask.FlexibleTopMargin.isOn(maskBitmap)) {
			if (mLayoutParams != null) {
				mLayoutParams.topMargin = newHeight - initialBottom - initialHeight;
			}
		} else if (AutoresizingMask.FlexibleBottomMargin.isOn(maskBitmap)) {
			if (mLayoutParams != null) {
				mLayoutParams.bottomMargin = newHeight - initialTop - initialHeight;
			}
		}

		// Negative results are clamped to zero; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are left
		// as they are.
		if (layoutParams.width < ViewGroup.LayoutParams.WRAP_CONTENT) {
			layoutParams.width = 0;
		}

		if (layoutParams.height < ViewGroup.LayoutParams.WRAP_CONTENT) {
			layoutParams.height = 0;
		}

		// Margins have no special negative values, so any result below zero is clamped.
		if (mLayoutParams != null) {
			if (mLayoutParams.leftMargin < 0) {
				mLayoutParams.leftMargin = 0;
			}

			if (mLayoutParams.rightMargin < 0) {
				mLayoutParams.rightMargin = 0;
			}

			if (mLayoutParams.topMargin < 0) {
				mLayoutParams.topMargin = 0;
			}

			if (mLayoutParams.bottomMargin < 0) {
				mLayoutParams.bottomMargin = 0;
			}
		}

		// Reassigning the params makes the view request a layout pass with the new values.
		buildingResult.view.setLayoutParams(layoutParams);
	}

	private boolean layoutWasNotChanged(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		layoutWasNotChanged = left == oldLeft && right == oldRight 
				&& top == oldTop && bottom == oldBottom;
		return layoutWasNotChanged;
	}

	private void initMarginParts() {
		// When both margins on an axis are zero the sum is zero and the float divisions give NaN,
		// which the int casts in onLayoutChange turn into 0.
		int sumOfHorizontalMargins = initialLeft + initialRight;
		int sumOfVerticalMargins = initialTop + initialBottom;

		initialTopMarginPart = (float)initialTop/sumOfVerticalMargins;
		initialBottomMarginPart = (float)initialBottom/sumOfVerticalMargins;

		initialLeftMarginPart = (float)initialLeft/sumOfHorizontalMargins;
		initialRightMarginPart = (float)initialRight/sumOfHorizontalMargins;

		marginPartsInitialized = true;
	}
}
