package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class bfgKeyboardUtils {

    /**
     * Opens the soft keyboard for the view that has focus in the activity; does nothing when no
     * view has focus.
     */
    public static void showSoftKeyboard(Activity activity) {
        // Without a focused view, there is no input to show the keyboard for.
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Closes the soft keyboard of the activity's window. */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Any view of the window gives the window's token, so the decor view stands in when
            // nothing has focus.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
