/*
 * Immutable pair of a selector name and its selector kind, treated as a value: equals and hashCode
 * both use the name and the selector.
 */
package com.valrabex.cssengine.style;

public class CSSQualifierIdentifier {
    public final String name;
    public final CSSSelector selector;

    public CSSQualifierIdentifier(String name, CSSSelector selector) {
        this.name = name;
        this.selector = selector;
    }

    /**
     * Copy constructor; a null source yields an empty name with TYPE instead of failing.
     */
    public CSSQualifierIdentifier(CSSQualifierIdentifier qualifier) {
        if (qualifier == null) {
            this.name = "";
            this.selector = CSSSelector.TYPE;
            return;
        }
        this.name = qualifier.name;
        this.selector = qualifier.selector;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CSSQualifierIdentifier that = (CSSQualifierIdentifier) o;
        // Null-safe name comparison, where two null names count as equal.
        if (this.name != null) {
            if (!this.name.equals(that.name)) {
                return false;
            }
        } else if (that.name != null) {
            return false;
        }
        if (this.selector != that.selector) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int i = 0;
        // Hash is 31*name hash plus selector hash, with a null field contributing 0.
        int result = (this.name != null ? this.name.hashCode() : 0) * 31;
        if (this.selector != null) {
            i = this.selector.hashCode();
        }
        return result + i;
    }
}
