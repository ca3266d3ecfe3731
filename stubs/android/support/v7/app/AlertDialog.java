// Stand-in for the Android support library appcompat-v7: android.support.v7.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * This extends the platform AlertDialog, unlike the support library's, which extends
 * AppCompatDialog, so an instanceof check against the platform class succeeds only here.
 */
public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private boolean mCancelable = true;
        private CharSequence mTitle;
        private View mCustomTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private ListAdapter mItems;
        private int mCheckedItem;
        private DialogInterface.OnClickListener mItemListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setCustomTitle(View customTitleView) {
            mCustomTitle = customTitleView;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
            mItems = adapter;
            mCheckedItem = checkedItem;
            mItemListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(mContext);
            dialog.setCancelable(mCancelable);
            if (mCustomTitle != null) {
                dialog.setCustomTitle(mCustomTitle);
            } else {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mPositiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            dialog.setOnDismissListener(mOnDismissListener);
            if (mItems != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(mItems);
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                list.setItemChecked(mCheckedItem, true);
                list.setSelection(mCheckedItem);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mItemListener.onClick(dialog, position);
                    }
                });
                dialog.setView(list);
            }
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
