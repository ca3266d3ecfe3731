package co.midalor.sdk.ui;

/**
 * A click lock shared by several widgets: while it is disabled, taps on them are ignored.
 */
public class RaveClickGroup {
    /**
     * The group starts enabled. A disable from any widget blocks taps on every widget sharing the
     * group.
     */
    public boolean isEnabled = true;

    public void enable() {
        isEnabled = true;
    }

    public void disable() {
        isEnabled = false;
    }
}
