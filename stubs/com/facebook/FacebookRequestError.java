// Stand-in for the Facebook Android SDK 4.x: com.facebook.FacebookRequestError.
package com.facebook;

public final class FacebookRequestError {

    /**
     * This stub lacks the SDK's TRANSIENT category, so an error here is only ever
     * login-recoverable or other.
     */
    public enum Category {
        LOGIN_RECOVERABLE,
        OTHER
    }

    private final Category category;
    private final String errorMessage;

    FacebookRequestError(Category category, String errorMessage) {
        this.category = category;
        this.errorMessage = errorMessage;
    }

    public Category getCategory() {
        return category;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public FacebookException getException() {
        return new FacebookException(errorMessage);
    }
}
