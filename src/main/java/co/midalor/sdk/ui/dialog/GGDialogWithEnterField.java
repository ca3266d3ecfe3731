/*
 * Asks the user for one line of text. Title, message, hint and input type travel in the arguments,
 * and non-empty input goes to an InputDialogCallback when OK is pressed.
 */
package co.midalor.sdk.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.EditText;

public class GGDialogWithEnterField extends DialogFragment {
	
	private static final String HINT_PARAM = "HINT_PARAM";
	private static final String TITLE_PARAM = "TITLE_PARAM";
	private static final String MESSAGE_PARAM = "MESSAGE_PARAM";
	private static final String INPUT_TYPE_PARAM = "INPUT_TYPE_PARAM";
	
	public static final String TAG = "GGDialogWithEnterField";
	
	private InputDialogCallback mCallback;
	private EditText mEditText;
	
	public static GGDialogWithEnterField getInstance(Context context, int title, int message, int hint, int inputType) {
		// The int values are string resource ids, resolved here into text.
		return getInstance(context.getString(title), context.getString(message), context.getString(hint), inputType);
	}
	
	public static GGDialogWithEnterField getInstance(String title, String message, String hint, int inputType) {
		GGDialogWithEnterField dialog = new GGDialogWithEnterField();
		// A fresh fragment normally has no arguments yet, so a new Bundle is created.
		Bundle bundle = dialog.getArguments();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putString(TITLE_PARAM, title);
		bundle.putString(MESSAGE_PARAM, message);
		bundle.putString(HINT_PARAM, hint);
		bundle.putInt(INPUT_TYPE_PARAM, inputType);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arg = getArguments();
		mEditText = new EditText(getActivity());
		mEditText.setInputType(arg.getInt(INPUT_TYPE_PARAM));
		mEditText.setHint(arg.getString(HINT_PARAM));
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false)
				.setTitle(arg.getString(TITLE_PARAM))
				.setMessage(arg.getString(MESSAGE_PARAM))
				.setNegativeButton(android.R.string.cancel, mOnClikListener)
				.setPositiveButton(android.R.string.ok, mOnClikListener)
				.setView(mEditText);
		// show() both creates the dialog and displays it before the fragment hands the dialog to
		// its host.
		return builder.show();
	}
	
	private DialogInterface.OnClickListener mOnClikListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancel does nothing. OK without a callback also does nothing.
			if (which == Dialog.BUTTON_POSITIVE && mCallback != null) {
				String value = mEditText.getText().toString();
				// Empty text is dropped, but whitespace-only text is not empty, so "  " is passed
				// on.
				if (!TextUtils.isEmpty(value)) {
					mCallback.setNewValue(value);
				}
			}
		}
	};
	
	public void setCallback(InputDialogCallback callback) {
		mCallback = callback;
	}
	
	public interface InputDialogCallback {
		public void setNewValue(String value);
	}

}
