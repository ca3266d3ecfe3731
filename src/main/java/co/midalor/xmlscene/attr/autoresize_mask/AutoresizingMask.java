/*
 * Defines single-bit autoresizing flags. Several flags can be combined in one int mask with OR and
 * tested with AND. None is 0 and sets nothing.
 */
package co.midalor.xmlscene.attr.autoresize_mask;

/**
 * Enum of autoresizing mask possible values.<br>
 * <br>
 *
 */
public enum AutoresizingMask {
	None(0),
	FlexibleLeftMargin(1),
	FlexibleWidth(2),
	FlexibleRightMargin(4),
	FlexibleTopMargin(8),
	FlexibleHeight(16),
	FlexibleBottomMargin(32);


	private AutoresizingMask(int maskFlag) {
		this.maskFlag = maskFlag;
	}

	public final int maskFlag;

	public boolean isOn(int mask) {
		return (mask & maskFlag) == maskFlag;
	}

	public int setFlag(int mask) {
		return mask | maskFlag;
	}
	
	public int removeFlag(int mask) {
		return mask ^ maskFlag;
	}
}
