package co.midalor.sdk.ui;

/**
 * Shows the progress of a long running operation, such as a login.
 */
public interface RaveProgressDisplay {

    /**
     * Called when the user cancels the progress display.
     */
    interface CancelHandler {
        void onCancel();
    }

    /**
     * @param message The message to show
     * @param callback Called if the user cancels, may be null
     */
    void show(CharSequence message, CancelHandler callback);

    /**
     * This replaces the message given to show without passing a new cancel handler.
     */
    void setMessage(CharSequence message);

    void dismiss();
}
