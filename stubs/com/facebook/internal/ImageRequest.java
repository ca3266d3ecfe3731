// Stand-in for the Facebook Android SDK 4.x: com.facebook.internal.ImageRequest.
package com.facebook.internal;

import android.net.Uri;

public class ImageRequest {

    /** The Graph API address of a user's profile picture at the asked size. */
    public static Uri getProfilePictureUri(String userId, int width, int height) {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority("graph.facebook.com")
                .path(userId + "/picture");
        if (width > 0) {
            builder.appendQueryParameter("width", String.valueOf(width));
        }
        if (height > 0) {
            builder.appendQueryParameter("height", String.valueOf(height));
        }
        return builder.build();
    }
}
