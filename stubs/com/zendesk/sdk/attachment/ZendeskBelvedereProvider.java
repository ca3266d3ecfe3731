// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.attachment.ZendeskBelvedereProvider.
package com.zendesk.sdk.attachment;

import android.content.Context;

import com.zendesk.belvedere.Belvedere;

public enum ZendeskBelvedereProvider {
    INSTANCE;

    private Belvedere belvedere;

    public synchronized Belvedere getBelvedere(Context context) {
        if (belvedere == null) {
            belvedere = new Belvedere(context);
        }
        return belvedere;
    }
}
