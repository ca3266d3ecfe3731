package co.midalor.xmlscene.view.layout;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.PCustomLayout;

import java.util.List;

/**
 * The data string is "<columns> <margin>", for example "3 8": the children fill rows of that many
 * columns, left to right, each cell as large as the child's own size, with the margin (in dp)
 * around and between the cells. Defaults are one column and no margin.
 */
public class GridViewLayoutStrategy implements IViewLayoutStrategy {

    private static final String ATTRIBUTES_SEPARATOR = " ";

    private int columns = 1;
    private int childMargins = 0;

    public GridViewLayoutStrategy(String data) {
        if (data == null || data.trim().isEmpty()) {
            return;
        }
        // This splits on single spaces only. In "3  8" the second part is empty and fails to
        // parse, so the margin stays at zero.
        String[] attributes = data.trim().split(ATTRIBUTES_SEPARATOR);
        try {
            // Zero or negative counts become one, which also keeps the modulo below from dividing
            // by zero.
            columns = Math.max(1, Integer.parseInt(attributes[0]));
            if (attributes.length > 1) {
                childMargins = Integer.parseInt(attributes[1]);
            }
        } catch (NumberFormatException e) {
            // keep the defaults for what could not be read
        }
    }

    /**
     * Only children of a PCustomLayout that carry its layout params are placed.
     */
    @Override
    public void apply(View view, List<BuildingResult> uiElements) {
        if (!(view instanceof PCustomLayout)) {
            return;
        }
        // For example, 8 dp at density 2 gives 16 px. The fraction is truncated by the int cast.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, childMargins,
                view.getContext().getResources().getDisplayMetrics());

        int index = 0;
        for (BuildingResult element : uiElements) {
            if (element == null || element.view == null) {
                continue;
            }
            ViewGroup.LayoutParams vlp = element.view.getLayoutParams();
            if (!(vlp instanceof PCustomLayout.LayoutParams)) {
                continue;
            }
            PCustomLayout.LayoutParams lp = (PCustomLayout.LayoutParams) vlp;
            // index counts only placed children, so skipped children leave no gap in the grid.
            int column = index % columns;
            int row = index / columns;
            int width = lp.width;
            int height = lp.height;
            // Negative sizes are MATCH_PARENT or WRAP_CONTENT, so the child is measured without
            // limits to get a real size.
            if (width < 0 || height < 0) {
                int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                element.view.measure(unspecified, unspecified);
                if (width < 0) {
                    width = element.view.getMeasuredWidth();
                }
                if (height < 0) {
                    height = element.view.getMeasuredHeight();
                }
            }
            // Each child's own size sets the step. For example, with width 100 and margin 16 px,
            // column 2 gets 16 + 2 * 116 = 248.
            lp.leftMargin = margin + column * (width + margin);
            lp.topMargin = margin + row * (height + margin);
            index++;
        }
    }
}
