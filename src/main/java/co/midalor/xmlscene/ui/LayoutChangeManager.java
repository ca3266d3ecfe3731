package co.midalor.xmlscene.ui;

import android.view.View;

import co.midalor.xmlscene.ui.view.OnLayoutChangeListenerCompatible;

import java.util.ArrayList;

public class LayoutChangeManager {

	ListenerInfoCompatible mListenerInfo;

	private static class ListenerInfoCompatible {
		/**
		 * Listeners for layout change events.
		 */
		private java.util.ArrayList<OnLayoutChangeListenerCompatible> mOnLayoutChangeListeners;
	}

	/**
	 * Called from the view when its on Layout
	 *
	 * @param v Current view which change layout
	 * @param changed The change value
	 * @param left Bound left
	 * @param top Bound top
	 * @param right Bound right
	 * @param bottom Bound bottom
	 */
	public void onLayout(View v, boolean changed, int left, int top, int right, int bottom) {
		if (mListenerInfo == null || mListenerInfo.mOnLayoutChangeListeners == null) {
			// No op
		} else {
			@SuppressWarnings("unchecked")
			ArrayList<OnLayoutChangeListenerCompatible> listenersCopy =
					(ArrayList<OnLayoutChangeListenerCompatible>) mListenerInfo.mOnLayoutChangeListeners.clone();
			int numListeners = listenersCopy.size();
			for (int i = 0; i < numListeners; ++i) {
				// The old bounds passed here are those stored by the previous call; on the first
				// call they are all zero.
				listenersCopy.get(i).onLayoutChange(v, left, top, right, bottom, oldL, oldT, oldR, oldB);
			}
		}
		// Store last state
		this.oldL = v.getLeft();
		this.oldT = v.getTop();
		this.oldB = v.getBottom();
		this.oldR = v.getRight();
			
	}

	private int oldL;
	private int oldT;
	private int oldB;
	private int oldR;

	/**
	 * Get the listener channel For the view if need
	 *
	 * @return listener info instance
	 */
	private ListenerInfoCompatible getListenerCompatibleInfo() {
		// Created lazily so a manager with no listeners never allocates its holder or list.
		if (mListenerInfo != null) {
			return mListenerInfo;
		}
		mListenerInfo = new ListenerInfoCompatible();
		return mListenerInfo;
	}

	/**
	 * Add a listener that will be called when the bounds of the view change due to
	 * layout processing.
	 *
	 * @param listener The listener that will be called when layout bounds change.
	 */
	public void addOnlayoutChangeListener(OnLayoutChangeListenerCompatible listener) {
		// Null listeners are ignored; duplicates are skipped below, so each listener is notified
		// at most once per layout.
		if (listener == null) {
			return;
		}

		final ListenerInfoCompatible li = getListenerCompatibleInfo();
		if (li.mOnLayoutChangeListeners == null) {
			li.mOnLayoutChangeListeners = new ArrayList<OnLayoutChangeListenerCompatible>();
		}

		if (!li.mOnLayoutChangeListeners.contains(listener)) {
			li.mOnLayoutChangeListeners.add(listener);
		}
	}

	/**
	 * Remove a listener for layout changes.
	 *
	 * @param listener The listener for layout bounds change.
	 */
	public void removeOnLayoutChangeListener(OnLayoutChangeListenerCompatible listener) {
		if (mListenerInfo == null || mListenerInfo.mOnLayoutChangeListeners == null) {
			return;
		}
		// Removing a listener that was never added leaves the list unchanged.
		mListenerInfo.mOnLayoutChangeListeners.remove(listener);
	}
}
