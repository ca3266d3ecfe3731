/*
 * Opens a date picker preset to a given Time, whose millis travel in the arguments. It reports the
 * chosen date to a callback set with setCallback.
 */
package co.midalor.sdk.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.widget.DatePicker;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    
    private static final String YEAR_PARAM = "YEAR_PARAM";
    
    private DatePickerDialogCallback mCallback;
    
    private Time mTime;
    
    public void setCallback(DatePickerDialogCallback callback) {
        mCallback = callback;
    }
    
    public static DatePickerFragment getInstance(Time date) {
        Bundle args = new Bundle();
        // Despite the key name, the whole instant is stored in millis, not just the year.
        args.putLong(YEAR_PARAM, date.toMillis(false));
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setArguments(args);
        return datePickerFragment;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mTime = new Time();
        mTime.set(args.getLong(YEAR_PARAM));
        // Time.month and the picker month are both zero-based, so they pass through without
        // adjustment.
        return new DatePickerDialog(getActivity(), this, mTime.year, mTime.month, mTime.monthDay);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Time.set takes the day first, then the month, then the year, the reverse of the
        // listener's order. mTime is reused, so the callback receives this same object.
        mTime.set(dayOfMonth, monthOfYear, year);
        if (mCallback != null) {
            mCallback.setDate(mTime);
        }
        
    }
    
    public interface DatePickerDialogCallback {
        public void setDate(Time date);
    }

}
