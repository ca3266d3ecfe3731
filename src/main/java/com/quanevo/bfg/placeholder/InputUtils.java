package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

/**
 * Holds one shared text input view, created on first show and reused afterwards.
 */
public class InputUtils {
	protected static View mTextEdit;
    
    /**
     * Shows the text input view at the given position and opens the keyboard.
     * The x,y,w,h must be set correctly before executing this.
     */
    static class ShowTextInputTask implements Runnable
	{
    	// extra height added for the padding of the input widget
    	static final int HEIGHT_PADDING = 15;
    	
    	public int x = 50; // use some defaults to avoid crashing
    	public int y = 0;
    	public int w = 0;
    	public int h = 0;
    	
		public void run() {
			// The height grows by HEIGHT_PADDING, e.g. h = 40 gives a 55 px tall widget.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h + HEIGHT_PADDING);
			params.leftMargin = x;
			params.topMargin = y;
			// The first call adds the view to the layout; later calls only move and resize it.
			if (mTextEdit == null) {
                                GameActivity gActivity = App.getApp().getGameActivity();

				mTextEdit = new GameInputView(gActivity);
				gActivity.getLayout().addView(mTextEdit, params);
			}
			else {
				mTextEdit.setLayoutParams(params);
			}
			mTextEdit.setVisibility(View.VISIBLE);
			mTextEdit.requestFocus();
			
			//show the keyboard
			InputMethodManager mgr = (InputMethodManager) App.getApp().getGameActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(mTextEdit, 0);
		}
	}
	
    /**
     * Hides the virtual keyboard and the text input view, then hides the
     * system UI again.
     */
    static class HideTextInputTask implements Runnable
	{
		/**
		 * Does nothing if the input view was never shown.
		 */
		public void run() {
			if(mTextEdit != null) {
                                GameActivity gActivity = App.getApp().getGameActivity();

				// Hide the soft keyboard.
				((InputMethodManager)gActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).
				hideSoftInputFromWindow(gActivity.mView.getRootView().getWindowToken(),
				                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
				mTextEdit.clearFocus();
				mTextEdit.setVisibility(View.INVISIBLE);
				// System UI is hidden again because showing the keyboard can bring it back.
				gActivity.mView.hideSystemUI();
			}
		}
	}

}
