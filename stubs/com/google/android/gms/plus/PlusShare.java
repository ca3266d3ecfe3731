// Stand-in for Google Play services (plus): com.google.android.gms.plus.PlusShare.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public final class PlusShare {

    static final String EXTRA_DEEP_LINK_ID = "com.google.android.gms.plus.DEEP_LINK_ID";
    static final String EXTRA_CALL_TO_ACTION_LABEL = "com.google.android.gms.plus.CALL_TO_ACTION_LABEL";
    static final String EXTRA_CALL_TO_ACTION_URL = "com.google.android.gms.plus.CALL_TO_ACTION_URL";
    static final String EXTRA_CALL_TO_ACTION_DEEP_LINK_ID = "com.google.android.gms.plus.CALL_TO_ACTION_DEEP_LINK_ID";
    static final String EXTRA_CONTENT_URL = "com.google.android.gms.plus.CONTENT_URL";
    static final String EXTRA_SENDER_ID = "com.google.android.gms.plus.SENDER_ID";
    static final String EXTRA_RECIPIENT_IDS = "com.google.android.gms.plus.RECIPIENT_IDS";

    /** The deep link id that a share carried into the intent that opened the app, if any. */
    public static String getDeepLinkId(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_DEEP_LINK_ID);
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity activity) {
            intent.setPackage("com.google.android.apps.plus");
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setStream(Uri streamUri) {
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            return this;
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            intent.putExtra(EXTRA_CALL_TO_ACTION_LABEL, label);
            intent.putExtra(EXTRA_CALL_TO_ACTION_URL, uri);
            intent.putExtra(EXTRA_CALL_TO_ACTION_DEEP_LINK_ID, deepLinkId);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra(EXTRA_CONTENT_URL, uri);
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId) {
            intent.putExtra(EXTRA_DEEP_LINK_ID, deepLinkId);
            return this;
        }

        public Builder setRecipients(Person user, List<Person> recipientList) {
            if (user != null) {
                intent.putExtra(EXTRA_SENDER_ID, user.getId());
            }
            ArrayList<String> ids = new ArrayList<String>();
            for (Person recipient : recipientList) {
                ids.add(recipient.getId());
            }
            intent.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids);
            return this;
        }

        public Intent getIntent() {
            return new Intent(intent);
        }
    }
}
