/*
 * Lays out the children of a built view in a single row or column with a fixed gap. The
 * constructor parses a data string such as "vertical 8" into an orientation and a gap in dp. apply
 * converts the gap to pixels and then takes one of two paths. PCustomLayout children are stacked
 * by computing cumulative margins from each previous child, while for a plain ViewGroup the
 * margins are set on LinearLayout.LayoutParams. Finally the orientation is set when the view is a
 * LinearLayout.
 */
package co.midalor.xmlscene.view.layout;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.PCustomLayout;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinearViewLayoutStrategy implements IViewLayoutStrategy {

    /**
     * Any first word other than "vertical" (ignoring case) makes the layout horizontal; with null
     * or blank data it stays vertical.
     */
    protected boolean isVertical = true;

    /**
     * Gap in dp between children; stays 0 unless a second word is given.
     */
    private int childMargins = 0;
    private static final String ATTRIBUTES_SEPARATOR = " ";


    public LinearViewLayoutStrategy(String data) {
        super();
        if (data == null) {
            return;
        }
        data = data.trim();

        if (TextUtils.isEmpty(data)) {
            return;
        }

        String[] attributes = data.split(ATTRIBUTES_SEPARATOR);
        if (attributes.length > 0) {
            String mode = attributes[0];
            if ("vertical".equalsIgnoreCase(mode)) {
                isVertical = true;
            } else {
                isVertical = false;
            }
        }
        if (attributes.length > 1) {
            // Takes the leading signed digit run of the second word, so "12dp" gives 12 and "-4"
            // gives -4.
            Pattern p = Pattern.compile("[-+]?[0-9]*");
            String value = attributes[1];
            Matcher m = p.matcher(value);
            if (m.find()) {
                String sMargins = m.group();
                childMargins = Integer.parseInt(sMargins);
            }
        }
    }

    @Override
    public void apply(View view, List<BuildingResult> uiElements) {
        float px = (float) childMargins;

        DisplayMetrics metrics = ((ViewGroup) view).getContext().getResources().getDisplayMetrics();
        // Converts dp to pixels using the screen density and truncates: 8 dp at density 2.0 gives
        // 16 px.
        int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, metrics);

        View element = view;
        if (element instanceof ViewGroup) {
            if (element instanceof PCustomLayout) {
                processLayout((PCustomLayout) element, uiElements, margins);
            } else {
                processLayout((ViewGroup) element, uiElements, margins);
            }

            if (element instanceof LinearLayout) {
                LinearLayout linear = (LinearLayout) element;
                int orientation = isVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
                linear.setOrientation(orientation);
            }
        }
    }

    private void processLayout(PCustomLayout view, List<BuildingResult> uiElements, int margin) {
        if (uiElements != null) {
            View previewView = null;
            int index = 0;
            // Only entries with a builder and a view are placed, and only those advance index and
            // become the previous view, so skipped entries leave no gap.
            for (BuildingResult element : uiElements) {
                if (element != null && element.builder != null) {
                    View childView = element.view;
                    if (childView == null) {
                        continue;
                    }
                    final boolean isVertical = this.isVertical;
                    setupChildParams(previewView, childView, index, isVertical, margin);
                    previewView = childView;
                    index += 1;
                }
            }
        }
    }

    private void processLayout(ViewGroup view, List<BuildingResult> uiElements, int margin) {
        // Walks the group's children by position and reads each view from uiElements at the same
        // index, so the list must hold at least as many entries as the group has children.
        int childrenCount = view.getChildCount();
        for (int childIndex = 0; childIndex < childrenCount; childIndex++) {
            boolean isLastElement = (childIndex == childrenCount - 1);
            View childView = uiElements.get(childIndex).view;
            setupChild(childView, margin, childIndex, isLastElement);
        }
        view.invalidate();
    }

    private void setupChild(View view, int margin, int childIndex, boolean isLastElement) {
        ViewGroup.LayoutParams viewLayout = view.getLayoutParams();
        if (viewLayout instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewLayout;
            setupChildParams(params, margin, isLastElement);
            view.postInvalidate();
        }
    }

    /**
     * Every child gets the gap before it along the axis, and only the last child also gets it
     * after, so n children get n+1 gaps.
     */
    private void setupChildParams(LinearLayout.LayoutParams params, int margins, boolean isLast) {
        if (isVertical) {
            params.topMargin = margins;
            if (isLast) {
                params.bottomMargin = margins;
            }
        } else {
            params.leftMargin = margins;
            if (isLast) {
                params.rightMargin = margins;
            }
        }
    }

    /**
     * Places a child after the previous one by giving it an absolute offset: its top (or left)
     * margin becomes the gap plus the previous child's size and margin on that axis. Example: gap
     * 10, previous height 40 and previous top margin 10 give a top margin of 60, so the margins
     * grow down the column.
     */
    private static void setupChildParams(View headElement, View view, int childIndex, boolean vertical, int margin) {
        PCustomLayout.LayoutParams params = (PCustomLayout.LayoutParams)view.getLayoutParams();
        int top = 0;
        int left = 0;
        if (childIndex > 0 && headElement != null) {
            PCustomLayout.LayoutParams headParams = (PCustomLayout.LayoutParams)headElement.getLayoutParams();
            top = headParams.height + headParams.topMargin;
            left = headParams.width + headParams.leftMargin;
        }

        if (vertical) {
            params.topMargin = margin + top;
        } else {
            params.leftMargin = margin + left;
        }
        view.setLayoutParams(params);
    }

}
