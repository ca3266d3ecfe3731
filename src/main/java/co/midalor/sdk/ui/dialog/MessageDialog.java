/*
 * Shows a title and message with one OK button. The texts are kept in fields and carried across
 * recreation through the saved instance state. Pressing OK notifies the dismiss listener if one is
 * set.
 */
package co.midalor.sdk.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialog extends DialogFragment {
    
    private static final String KEY_ERROR_MESSAGE_DIALOG = "KEY_ERROR_MESSAGE_DIALOG";
    
    private static final String KEY_ERROR_TITLE_DIALOG = "KEY_ERROR_TITLE_DIALOG";
    
    private String mMessage;
    
    private String mTitle;
    
    private OnMessageDialogDissmissListener mDismissListener;
    
    /**
     * The no-argument constructor is what the system uses to recreate the fragment; the fields are
     * then filled back in onCreateDialog.
     */
    public MessageDialog() {
        
    }
    
    @SuppressLint("ValidFragment")
    public MessageDialog(Context context, int title, int message) {
        this(context.getString(title), context.getString(message));
    }
    
    @SuppressLint("ValidFragment")
    public MessageDialog(String title, String message) {
        mMessage = message;
        mTitle = title;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // savedInstanceState is present only after recreation. The saved values then replace the
        // fields, which the no-argument constructor left null.
        if (savedInstanceState != null) {
            mMessage = savedInstanceState.getString(KEY_ERROR_MESSAGE_DIALOG);
            mTitle = savedInstanceState.getString(KEY_ERROR_TITLE_DIALOG);
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setMessage(mMessage)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the OK button triggers the listener. The listener is not saved, so it
                    // must be set again after recreation.
                    if (mDismissListener != null) {
                        mDismissListener.onDissmiss();
                    }
                }
            })
            .setTitle(mTitle)
            .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the text fields so they can be restored.
        outState.putString(KEY_ERROR_MESSAGE_DIALOG, mMessage);
        outState.putString(KEY_ERROR_TITLE_DIALOG, mTitle);
    }
    
    public void setDismissListener(OnMessageDialogDissmissListener listener) {
        mDismissListener = listener;
    }
    
    public interface OnMessageDialogDissmissListener {
        public void onDissmiss();
    }

}
