package co.midalor.xmlscene.attr;

/**
 * Attribute priorities in ascending order; attributes without a priority count as Normal.
 */
public enum AttributePriority {
    /**
     * The declaration order is the sort order; reordering these constants changes which attributes
     * run first.
     */
    Low, Normal, High, Urgent
}
