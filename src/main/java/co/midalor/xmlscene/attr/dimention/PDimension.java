package co.midalor.xmlscene.attr.dimention;

import android.content.Context;
import android.util.TypedValue;

/**
 * One side of a size or position: a plain number, a percentage of the parent ("N%") or an offset
 * from the parent ("@N").
 */
public class PDimension {

    /**
     * getValue and getDipValue do not read the type; both sides resolve the same way.
     */
    public enum DimensionType {
        WIDTH, HEIGHT
    }

    public final DimensionType type;
    public final float value;
    public final boolean isPercent;
    public final boolean basedOnParentSize;

    /**
     * Copies all four fields; they are final, so neither the copy nor the original can change
     * afterwards.
     */
    public PDimension(PDimension other) {
        this(other.type, other.value, other.isPercent, other.basedOnParentSize);
    }

    public PDimension(DimensionType type, float value, boolean isPercent, boolean basedOnParentSize) {
        this.type = type;
        this.value = value;
        this.isPercent = isPercent;
        this.basedOnParentSize = basedOnParentSize;
    }

    public PDimension(DimensionType type, float value, boolean isPercent) {
        this(type, value, isPercent, false);
    }

    public PDimension(DimensionType type, float value) {
        this(type, value, false);
    }

    public PDimension(DimensionType type) {
        this(type, 0);
    }

    /**
     * Resolves the dimension against the parent's value: a percentage of it, the parent plus this
     * value for "@N", or the value itself.
     */
    public float getValue(float parentValue) {
        // A percentage wins when both flags are set. With parent 200 and value 25: 50 as "25%",
        // 225 as "@25", otherwise 25.
        if (isPercent) {
            return getPercentageValue(parentValue);
        }
        if (basedOnParentSize) {
            return parentValue + value;
        }
        return value;
    }

    public float getPercentageValue(Float percentageRelatedValue) {
        return percentageRelatedValue * value / 100f;
    }

    /**
     * The value taken as density-independent pixels, in pixels.
     */
    public float getDipValue(Context context) {
        // Uses the raw value and ignores both flags: at density 2, a value of 10 gives 20 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
