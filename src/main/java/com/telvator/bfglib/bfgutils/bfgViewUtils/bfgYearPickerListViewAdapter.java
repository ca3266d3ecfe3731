/*
 * Feeds a list of the 99 most recent years, newest first, where row position p shows the current
 * year minus p. The backing array holds only placeholders that set the row count; getView works
 * out each row's text from its position. Rows are recycled through a holder stored in the view's
 * tag. On every bind, the holder sets the text and restyles the row, coloring and bolding only the
 * row whose year equals the selected year.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvator.bfglib.R;

import java.util.Calendar;

public class bfgYearPickerListViewAdapter extends ArrayAdapter<String> {
    public static final float BFG_DEFAULT_YEAR_PICKER_TITLE_TEXT_SIZE = 21;
    private final Context mContext;
    private final int mSelectedYear;
    private final int mCurrentYear;
    /**
     * With current year Y, positions 0 to 98 show Y down to Y minus 98.
     */
    private static final int BFG_YEAR_RANGE = 99;

    public bfgYearPickerListViewAdapter(Context context, int selectedYear) {
        // The array of 99 nulls is never read for display; it only makes getCount return 99.
        super(context, R.layout.bfg_year_picker_item, new String[BFG_YEAR_RANGE]);
        this.mContext = context;
        this.mSelectedYear = selectedYear;
        Calendar calendar = Calendar.getInstance();
        // The current year is read once here, so an adapter that lives past a year change keeps
        // the old range.
        mCurrentYear = calendar.get(Calendar.YEAR);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Position 0 maps to the current year and each later row goes back one year.
        final int year = mCurrentYear - position;
        YearLabelItem yearLabelItem;

        if (convertView == null) {
            convertView = inflateBasicView(parent);
            // The holder is created only when a row is first inflated; recycled rows reuse it from
            // the tag.
            yearLabelItem = new YearLabelItem(mContext, (TextView) convertView.findViewById(R.id.year_label));
            convertView.setTag(yearLabelItem);
        } else {
            yearLabelItem = (YearLabelItem) convertView.getTag();
        }

        yearLabelItem.setText(Integer.toString(year));
        // Style is reapplied on every bind because a recycled row may still carry the selected
        // styling from an earlier year.
        yearLabelItem.setSelected(mSelectedYear == year);

        return convertView;
    }

    @NonNull
    private View inflateBasicView(@NonNull ViewGroup parent) {
        View convertViewLocal;
        // The adapter's stored context supplies the inflater; attachToRoot is false because the
        // list attaches the row itself.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertViewLocal = inflater.inflate(R.layout.bfg_year_picker_item, parent, false);
        return convertViewLocal;
    }

    private class YearLabelItem {

        final Context mContext;
        final TextView yearLabel;

        public YearLabelItem(Context context, TextView yearLabel) {
            this.mContext = context;
            this.yearLabel = yearLabel;
        }

        public void setText(String text) {
            yearLabel.setText(text);
        }

        /**
         * Both branches set the color and the typeface, so a row never keeps half of the other
         * state. Each call loads its font from assets with createFromAsset.
         */
        public void setSelected(boolean selected) {
            final String BFG_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";
            final String BFG_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Bold.ttf";

            if (selected) {
                yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.selected_year_label));
                Typeface medium = Typeface.createFromAsset(mContext.getAssets(),BFG_BOLD_FONT_FILE_PATH);
                yearLabel.setTypeface(medium);
            } else {
                yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.unselected_year_label));
                Typeface medium = Typeface.createFromAsset(mContext.getAssets(),BFG_MEDIUM_FONT_FILE_PATH);
                yearLabel.setTypeface(medium);
            }
        }
    }
}
