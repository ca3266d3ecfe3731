/*
 * Shows a modal, scrollable list of years counting down from the current calendar year and reports
 * the tapped year to a listener. The scene's layout comes from an XML resource, and
 * onSceneViewCreated then builds a ListView, fills it from an inner adapter and adds it under the
 * element with XML id year-picker-list-view. Row position and year are linked by one rule both
 * ways: year = current year − position, so position 0 is this year. The adapter highlights the row
 * equal to the chosen year. A tap notifies the listener set through setYearSelectionListener, if
 * there is one, then closes the scene.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishYearSelectionListener;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

import com.telvator.bfglib.R;

import java.util.Calendar;

public class RaveYearPickerScene extends ModalWindowScene implements AdapterView.OnItemClickListener {
    
    private static final String XML_RESOURCE_NAME = "YearPickerScene.xml";
    
    /**
     * Read once when the scene is built; both the initial scroll index and the tap-to-year mapping
     * use this value.
     */
    private final int mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Year that is highlighted and scrolled to at first; the one-argument constructor passes the
     * current year, which maps to position 0.
     */
    private final int mSelectedYear;
    private BigFishYearSelectionListener mBigFishYearSelectionListener;
    
    public RaveYearPickerScene(Activity activity) {
        this(activity, Calendar.getInstance().get(Calendar.YEAR));
    }
    
    public RaveYearPickerScene(Activity activity, int selectedYear) {
        super(activity);
        mSelectedYear = selectedYear;
    }
    
    @Override
    protected String getCSSResourceFileName() {
        return "";
    }
    
    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_NAME;
    }
    
    @Override
    public void onSceneViewCreated(ViewGroup sceneRootView) {
        // 1. Create the ListView
        ListView listView = new ListView(getContext());
        
        // 2. Set the adapter
        listView.setAdapter(new BigFishYearPickerAdapter(getContext(), mSelectedYear));
        
        // 3. Set the divider to null
        listView.setDivider(null);
        
        // 4. Set the width and height of the list
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        listView.setLayoutParams(layoutParams);
        
        // 5. Set the interaction listener for the ListView
        listView.setOnItemClickListener(this);
        
        // 6. Set the initial item to be selected
        int selectedPositionIndex = (mCurrentYear - mSelectedYear);
        listView.setSelection(selectedPositionIndex);
        
        // 7. Set the width of the scroll bar
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            listView.setScrollBarSize(25);
        }
        
        // 8. Set the ListView into the view hierarchy
        ViewGroup listParent = (ViewGroup) findViewByXMLId("year-picker-list-view");
        listParent.addView(listView);
    }
    
    public void setYearSelectionListener(BigFishYearSelectionListener listener) {
        mBigFishYearSelectionListener = listener;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mBigFishYearSelectionListener != null) {
            // Same mapping the adapter uses to label rows, so the reported year matches the label
            // that was tapped.
            int year = (mCurrentYear - position);
            mBigFishYearSelectionListener.onYearSelected(year);
        }
        // Runs whether or not a listener is set, so every tap closes the picker.
        finishScene(false);
    }
    
    /**
     * Renders one label row per position and highlights the row whose year equals the selected
     * year.
     */
    private class BigFishYearPickerAdapter extends ArrayAdapter<String> {
        
        private static final int BFG_YEAR_RANGE = 99;
        
        private final Context mContext;
        private final int mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
        private final int mSelectedYear;
        
        public BigFishYearPickerAdapter(Context context, int selectedYear) {
            // The array of 99 null strings only fixes the row count; getView builds each label
            // from its position, so the rows run from the current year down to 98 years earlier.
            super(context, R.layout.bfg_year_picker_item, new String[BFG_YEAR_RANGE]);
            mContext = context;
            mSelectedYear = selectedYear;
        }
        
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            int year = (mCurrentYear - position);
            YearLabelItem holder;
            // A new row is inflated and its label holder is stored in the view tag; a recycled row
            // reads the holder back from that tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.bfg_year_picker_item, parent, false);
                TextView yearLabel = (TextView) convertView.findViewById(R.id.year_label);
                holder = new YearLabelItem(mContext, yearLabel);
                convertView.setTag(holder);
            } else {
                holder = (YearLabelItem) convertView.getTag();
            }
            holder.setText(Integer.toString(year));
            // Applied on every bind because a recycled row may still carry the highlight from the
            // year it showed before.
            holder.setSelected(mSelectedYear == year);
            return convertView;
        }
    }
    
    /**
     * View holder for one row's label; it switches text color and font between the selected and
     * unselected styles.
     */
    private class YearLabelItem {
        
        private static final String BFG_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";
        private static final String BFG_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Bold.ttf";
        
        final TextView yearLabel;
        final Context mContext;
        
        public YearLabelItem(Context context, TextView yearLabel) {
            mContext = context;
            this.yearLabel = yearLabel;
        }
        
        public void setText(String text) {
            yearLabel.setText(text);
        }
        
        public void setSelected(boolean selected) {
            // The font is loaded from the app assets on each call, so it runs again every time a
            // row is bound.
            if (selected) {
                yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.selected_year_label));
                Typeface semiBold = Typeface.createFromAsset (
                        mContext.getAssets(), BFG_BOLD_FONT_FILE_PATH);
                yearLabel.setTypeface(semiBold);
            } else {
                yearLabel.setTextColor(ContextCompat.getColor(mContext, R.color.unselected_year_label));
                Typeface medium = Typeface.createFromAsset (mContext.getAssets(), BFG_MEDIUM_FONT_FILE_PATH);
                yearLabel.setTypeface(medium);
            }
        }
    }
}
