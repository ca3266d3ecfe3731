// Stand-in for Zendesk's Belvedere file picker: com.zendesk.belvedere.BelvedereCallback.
package com.zendesk.belvedere;

public abstract class BelvedereCallback<T> {

    public abstract void success(T result);
}
