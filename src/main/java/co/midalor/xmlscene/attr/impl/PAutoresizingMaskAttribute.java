/*
 * Parses an autoresizing attribute into a bitmask. Once a view is built, it attaches an
 * OnAutoresizeLayoutListener to the parent view so the child's layout params follow later parent
 * size changes. If the parent's declared size depends on its own parent, the child is first set to
 * fill it. Layout changes reach the listener through the platform callback on API 11 and above, or
 * through OnLayoutChangeInfoProvider below that. A one-shot pre-draw listener forces a relayout if
 * a change has already been seen.
 */
package co.midalor.xmlscene.attr.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.attr.autoresize_mask.AutoresizingMask;
import co.midalor.xmlscene.attr.autoresize_mask.OnAutoresizeLayoutListener;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.ui.view.OnLayoutChangeInfoProvider;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;

public class PAutoresizingMaskAttribute implements IXMLScenePrioritizedAttribute {

	public static final String AUTORESIZING_MASK_SEPARATOR = " ";

	private int maskBitmap = AutoresizingMask.None.maskFlag;

	/**
	 * View.addOnLayoutChangeListener exists only from API 11 onward, so older releases take the
	 * provider path.
	 */
	private boolean canUseNewApi = Build.VERSION.SDK_INT >= 11;

	@Override
	public void setupValue(String value) {
		if (TextUtils.isEmpty(value)) {
			return;
		}

		// Tokens are separated by spaces; a doubled space yields an empty token, which falls
		// through to None and adds no bit.
		String[] masks = value.split(AUTORESIZING_MASK_SEPARATOR);
		// Resetting here makes each setupValue call replace the previous mask rather than add to
		// it.
		maskBitmap = AutoresizingMask.None.maskFlag;

		for (String maskItem : masks) {
			AutoresizingMask mask;
			try {
				// Enum names must match exactly and case-sensitively, so "FlexibleWidth
				// FlexibleHeight" gives 2 | 16 = 18.
				mask = AutoresizingMask.valueOf(maskItem);
			} catch (IllegalArgumentException e) {
				// These keywords match ignoring case; each margin keyword sets the flag of the
				// opposite side, so "margin-right" adds FlexibleLeftMargin and "margin-top" adds
				// FlexibleBottomMargin.
				if ("height".equalsIgnoreCase(maskItem)) {
					mask = AutoresizingMask.FlexibleHeight;
				} else if ("width".equalsIgnoreCase(maskItem)) {
					mask = AutoresizingMask.FlexibleWidth;
				} else if ("margin-right".equalsIgnoreCase(maskItem)) {
					mask = AutoresizingMask.FlexibleLeftMargin;
				} else if ("margin-left".equalsIgnoreCase(maskItem)) {
					mask = AutoresizingMask.FlexibleRightMargin;
				} else if ("margin-top".equalsIgnoreCase(maskItem)) {
					mask = AutoresizingMask.FlexibleBottomMargin;
				} else if ("margin-bottom".equalsIgnoreCase(maskItem)) {
					mask = AutoresizingMask.FlexibleTopMargin;
				} else {
					// Unknown tokens map to None, whose flag of 0 leaves the mask unchanged.
					mask = AutoresizingMask.None;
				}
			}

			maskBitmap = mask.setFlag(maskBitmap);
		}
	}


	@Override
	public void apply(Context context, XMLSceneViewBuilder builder) {
		// No building on this step
	}


	@Override
	public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder, IXMLSceneConcreteViewBuilder parentBuilder) {
		// No building on this step
	}

	@Override
	public void apply(BuildingResult buildingResult) {
		// Nothing happens without a built view and its builder.
		if (buildingResult == null || buildingResult.view == null || buildingResult.builder == null) return;
		
		View parentView = buildingResult.builder.getParentView();
		IXMLSceneConcreteViewBuilder parentBuilder = buildingResult.builder.getParentBuilder();

		// Only the parent builder tells whether the parent has a fixed size.
		if (parentBuilder != null && !reliesOnParent(parentBuilder.getWidth())
				&& !reliesOnParent(parentBuilder.getHeight())) {
			// Parent view and layouts are here
			// Do not mess with layout params if parent has a fixed size

		} else {
			// Also reached when there is no parent builder at all.
			setupViewMatchParentSize(buildingResult);
		}
		
		// Without a parent view there is nothing to observe, so the parsed mask goes unused.
		if (parentView != null) {
			setupOnLayoutChangeListener(buildingResult);
		}
	}

	@SuppressLint("NewApi")
	private void setupOnLayoutChangeListener(BuildingResult buildingResult) {
		View parentView = buildingResult.builder.getParentView();
		// The listener records sizes when it is created, so it has to be created after
		// setupViewMatchParentSize has adjusted the params.
		OnAutoresizeLayoutListener onAutoresizeLayoutListener = new OnAutoresizeLayoutListener(buildingResult, maskBitmap);

		ViewTreeObserver viewTreeObserver = parentView.getViewTreeObserver();
		if (viewTreeObserver != null) {

			viewTreeObserver.addOnPreDrawListener(new MyOnPreDrawListener(parentView, onAutoresizeLayoutListener));
		}

		if (canUseNewApi) {
			parentView.addOnLayoutChangeListener(new MyOnLayoutChangeListener(onAutoresizeLayoutListener));
		} else {
			if (parentView instanceof OnLayoutChangeInfoProvider) {
				((OnLayoutChangeInfoProvider)parentView).addOnLayoutChangeListener(onAutoresizeLayoutListener);
			}
		}
	}

	/**
	 * Negative plain sizes, percentages and parent-based sizes all count as relying on the parent;
	 * only a plain size of zero or more does not.
	 */
	private static boolean reliesOnParent(PSizeDimension dimension) {
		if ((dimension.value < 0 && !dimension.isPercent && !dimension.basedOnParentSize) || dimension.isPercent) {
			return true;
		}
		
		if (dimension.basedOnParentSize) {
			return true;
		}
		
		return false;
	}

	/**
	 * Null params become new MATCH_PARENT params on both axes; otherwise only axes of zero or
	 * less, WRAP_CONTENT included, are switched to MATCH_PARENT.
	 */
	private static void setupViewMatchParentSize(BuildingResult buildingResult) {
		ViewGroup.LayoutParams layoutParams = buildingResult.view.getLayoutParams();

		if (layoutParams == null) {
			layoutParams = new PCustomLayout.LayoutParams(PCustomLayout.LayoutParams.MATCH_PARENT, 
					PCustomLayout.LayoutParams.MATCH_PARENT);
		} else {
			if (layoutParams.width <= 0) {
				layoutParams.width = PCustomLayout.LayoutParams.MATCH_PARENT;
			}

			if (layoutParams.height <= 0) {
				layoutParams.height = PCustomLayout.LayoutParams.MATCH_PARENT;
			}
		}

		buildingResult.view.setLayoutParams(layoutParams);
	}

	private static final class MyOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

		/**
		 * Number of further frames on which a fresh listener re-registers; the two-argument
		 * constructor leaves it at 0, so the listener runs once.
		 */
		private int listenerCount = 0;
		private View view;
		private final OnAutoresizeLayoutListener onAutoresizeLayoutListener;
		
		public MyOnPreDrawListener(View view, int listenerCount, OnAutoresizeLayoutListener onAutoresizeLayoutListener) {
			super();
			this.view = view;
			this.listenerCount = listenerCount;
			this.onAutoresizeLayoutListener = onAutoresizeLayoutListener;
		}

		public MyOnPreDrawListener(View view, OnAutoresizeLayoutListener onAutoresizeLayoutListener) {
			super();
			this.view = view;
			this.onAutoresizeLayoutListener = onAutoresizeLayoutListener;
		}

		@Override
		public boolean onPreDraw() {
			if (view == null) return true;
			
			if (onAutoresizeLayoutListener != null && onAutoresizeLayoutListener.isLayoutWasChanged()) {
				// Runs only when the autoresize listener saw a real change: requestLayout queues a
				// pass and layout reapplies the current bounds at once.
				view.requestLayout();
				view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			}
			
			ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
			if (viewTreeObserver != null) {
				// Removing itself makes each instance one-shot; any follow-up instance carries a
				// count one lower until the count reaches 0.
				viewTreeObserver.removeOnPreDrawListener(this);
				if (listenerCount > 0) {
					viewTreeObserver.addOnPreDrawListener(new MyOnPreDrawListener(view, --listenerCount, onAutoresizeLayoutListener));
				}
			}
			// Cleared so a repeated call returns at once and the view is no longer held.
			view = null;
			return true; // just return true to let the ui continue to draw.
		}
	}

	@SuppressLint("NewApi")
	private static class MyOnLayoutChangeListener implements View.OnLayoutChangeListener {

		private final OnAutoresizeLayoutListener layoutChangeListener;

		public MyOnLayoutChangeListener(OnAutoresizeLayoutListener onAutoresizeLayoutListener) {
			this.layoutChangeListener = onAutoresizeLayoutListener;
		}
		
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (layoutChangeListener != null) {
				// Forwards the platform callback unchanged to the shared autoresize logic.
				layoutChangeListener.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
			}
		}
		
	}

	@Override
	public AttributePriority getPriority() {
		return AttributePriority.Low;
	}
}
