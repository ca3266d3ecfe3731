/*
 * Shows an alert with a title, a message and two buttons whose texts travel in the fragment
 * arguments, so they survive recreation. Clicks reach the host activity only when it implements
 * Listener, which is picked up in onAttach. show(FragmentManager) adds the fragment under a fixed
 * tag and skips adding it when a fragment with that tag already exists.
 */
package co.midalor.sdk.ui.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class AlertTwoButtonDialogFragment extends DialogFragment {
	
	private static final String TAG = AlertTwoButtonDialogFragment.class.getSimpleName();
	
	private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_LEFT_BTN = "leftBtn";
    private static final String ARG_RIGHT_BTN = "rightBtn";
    
    private Listener listener;
    
    /**
     * The left text becomes the negative button and the right text the positive one.
     */
    public static AlertTwoButtonDialogFragment newAlertDialog(String title, String message, String leftBtn,String rightBtn) {
    	AlertTwoButtonDialogFragment dialog = new AlertTwoButtonDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_LEFT_BTN, leftBtn);
        args.putString(ARG_RIGHT_BTN, rightBtn);
        dialog.setArguments(args);
        return dialog;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement Listener leaves listener null, and button clicks
        // then do nothing.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }
    
    @SuppressWarnings("deprecation")
	@TargetApi(11)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder;
        // API 11 and later use the light Holo theme; older versions fall back to the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= 11) {
            builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            builder = new AlertDialog.Builder(activity);
        }
        
        Bundle args = getArguments();
        builder.setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setNegativeButton(args.getString(ARG_LEFT_BTN), mOnClickListener)
            .setPositiveButton(args.getString(ARG_RIGHT_BTN), mOnClickListener);
        AlertDialog dialog = builder.create();
        // A touch outside the dialog does not close it, so the user must pick a button or use
        // back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int button) {
            if (listener != null) {
                // Both buttons route through this one listener. Values other than positive or
                // negative are ignored.
                switch (button) {
                case Dialog.BUTTON_POSITIVE:
                    listener.onPositiveButtonClick();
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    listener.onNegativeButtonClick();
                    break;
                }
            }
            
        }
    };
    
    /**
     * The cast holds because onCreateDialog always returns an AlertDialog.
     */
    @Override
    public AlertDialog getDialog() {
        return (AlertDialog) super.getDialog();
    }
    
    public interface Listener {
        public void onPositiveButtonClick();
        public void onNegativeButtonClick();
    }

    public void show(FragmentManager manager) {
        // A second call while a dialog with the same tag is attached adds nothing.
        if (manager.findFragmentByTag(TAG) == null) {
            super.show(manager, TAG);
        }
    }

}
