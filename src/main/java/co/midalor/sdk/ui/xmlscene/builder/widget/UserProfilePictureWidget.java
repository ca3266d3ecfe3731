package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.text.TextUtils;
import android.widget.ImageView;

import co.midalor.sdk.core.RaveUser;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.squareup.picasso.Picasso;

/**
 * Shows a user's profile picture in the widget's image view content.
 */
public class UserProfilePictureWidget extends AbsPWidgetBuilder {
    public static final String PEGASUS_XML_TAG = "user-profile-picture-widget";

    /**
     * Call after the scene is built. A user without a picture URL leaves the image as it is.
     */
    public void setUser(RaveUser user) {
        BuildingResult result = getBuildingResultResult();
        String pictureUrl = user.getPictureURL();
        // A missing result or a view that is not an ImageView also leaves the image unchanged.
        if (result != null && result.view instanceof ImageView && !TextUtils.isEmpty(pictureUrl)) {
            ImageView imageView = (ImageView) result.view;
            // Picasso loads in the background and sets the image when done, so the view can change
            // after this returns.
            Picasso.with(imageView.getContext()).load(pictureUrl).into(imageView);
        }
    }
}
