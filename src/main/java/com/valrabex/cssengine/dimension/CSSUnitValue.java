/*
 * Holds a float with a unit type and turns it into a size against a reference size. PERCENT scales
 * by size/100, EM multiplies by size, and every other type returns the raw value. AUTO overrides
 * this to return the reference size itself, and its clone returns the same instance, so identity
 * checks against AUTO still work after cloning.
 */
package com.valrabex.cssengine.dimension;

public class CSSUnitValue {
    // Shared marker for "auto" sizes; resolves to the given size and is never copied.
    public static final CSSUnitValue AUTO = new CSSUnitValue(0.0f, CSSDimensionType.EXACT) {
        public float calcValue(int size) {
            return size;
        }

        public CSSUnitValue clone() {
            return this;
        }
    };
    public final CSSDimensionType unitType;
    public final float value;

    public CSSUnitValue(float value, CSSDimensionType unitType) {
        this.value = value;
        this.unitType = unitType;
    }

    /**
     * Example: PERCENT 50 with parentWidth 200 gives 200*50/100 = 100; EM 1.5 with 16 gives 24;
     * EXACT 12 gives 12 whatever the size.
     */
    public float calcValue(int parentWidth) {
        switch (this.unitType) {
            case PERCENT:
                return (((float) parentWidth) * this.value) / 100.0f;
            case EM:
                return ((float) parentWidth) * this.value;
            case EXACT:
            case UNKNOWN:
                return this.value;
            default:
                return this.value;
        }
    }

    public String toString() {
        return Float.toString(this.value);
    }

    public CSSUnitValue clone() {
        return new CSSUnitValue(this.value, this.unitType);
    }

    /**
     * getClass() is compared, so AUTO, an anonymous subclass, never equals a plain instance
     * holding 0.0 and EXACT.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CSSUnitValue that = (CSSUnitValue) o;
        if (Float.compare(that.value, this.value) != 0) {
            return false;
        }
        if (this.unitType != that.unitType) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int i = 0;
        // Both 0.0f and -0.0f give 0 here, although equals tells them apart via Float.compare;
        // unequal values sharing a hash is allowed.
        int floatToIntBits = (this.value != 0.0f ? Float.floatToIntBits(this.value) : 0) * 31;
        if (this.unitType != null) {
            i = this.unitType.hashCode();
        }
        return floatToIntBits + i;
    }
}
