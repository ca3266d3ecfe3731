// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.service.SafeZendeskCallback.
package com.zendesk.service;

/** Passes outcomes on to the wrapped callback. */
public class SafeZendeskCallback<T> extends ZendeskCallback<T> {

    private final ZendeskCallback<T> callback;

    public SafeZendeskCallback(ZendeskCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(T result) {
        callback.onSuccess(result);
    }

    @Override
    public void onError(ErrorResponse error) {
        callback.onError(error);
    }
}
