package co.midalor.sdk;

import android.text.TextUtils;

/**
 * Error reported by the Rave SDK, usually through a listener. Server errors carry the server's
 * error code; errors raised locally have code 0.
 */
public class RaveException extends RuntimeException {

    private int errorCode;
    private String[] messages;

    public RaveException(String message) {
        super(message);
        // getMessages is a one-element array here, and that element is null when message is.
        this.messages = new String[]{message};
    }

    public RaveException(Throwable cause) {
        super(cause);
        // getMessage here is the cause's toString, or null when the cause is null.
        this.messages = new String[]{getMessage()};
    }

    /**
     * The messages are joined with a space into the exception message.
     */
    public RaveException(int errorCode, String[] messages) {
        // The messages "a" and "b" give the message "a b"; the array is kept as given, not copied.
        super(TextUtils.join(" ", messages));
        this.errorCode = errorCode;
        this.messages = messages;
    }

    public static RaveException exception(String message) {
        return new RaveException(message);
    }

    public static RaveException exception(int errorCode, String message) {
        return new RaveException(errorCode, new String[]{message});
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String[] getMessages() {
        return messages;
    }
}
