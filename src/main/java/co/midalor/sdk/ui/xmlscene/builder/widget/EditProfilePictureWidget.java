package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Widget that lets the user pick a new profile picture from the device gallery and upload it
 * 
 */
public class EditProfilePictureWidget extends AbsPWidgetBuilder {

    public static final String PEGASUS_XML_TAG = "edit-profile-picture-widget";

    /**
     * The Profile Picture listener
     * 
     */
    public interface ProfilePictureListener {
        /**
         * Receives the path where the selected photo is located
         * 
         * @param pictureUrl
         *            The path where the selected photo is located
         */
        void profilePictureSelected(String pictureUrl);

        /**
         * Listener for errors
         * 
         * @param e
         *            The error that occurred
         */
        void onError(RaveException e);
    }

    private static final String TAG = EditProfilePictureWidget.class.getSimpleName();

    /**
     * Request code for Get profile picture action
     */
    public static final int GET_PROFILE_PICTURE = 33645;

    private ProfilePictureListener listener;

    private RaveSceneContext sceneContext;

    /**
     * Registers the tap handler for the "changePicture" element. Nothing happens on tap until
     * setSceneContext has been called; with no network the listener gets a RaveNoNetworkException,
     * so setListener must have been called first.
     */
    public EditProfilePictureWidget() {
        addOnTapListener("changePicture", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sceneContext != null && MidaLor.isNetworkAvailable(sceneContext.getContext())) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The result comes back through onActivityResult, which matches on this same
                    // request code.
                    sceneContext.startActivityForResult(pickPhoto, GET_PROFILE_PICTURE);
                } else if (sceneContext != null) {
                    listener.onError(new RaveNoNetworkException("RSNoInternetConnectionErrorStr"));
                }
            }
        });
    }

    /**
     * Only acts on a successful pick with this widget's request code. A cancelled pick or a null
     * Intent is ignored silently, and so is a load that fails or is cancelled, because those
     * callbacks are empty.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == GET_PROFILE_PICTURE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                ImageLoader.getInstance().loadImage(data.getDataString(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
 
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The decoded bitmap is re-encoded as a JPEG at quality 90 into a new temp
                        // file. The listener receives that file's path, not the gallery URI. An
                        // IOException is only logged, and the listener is not told.
                        if (loadedImage == null) {
                            RaveLog.w(TAG, "Bitmap is null");
                        } else {
                            try {
                                Uri outputFileUri = Uri.fromFile(File.createTempFile("IMG_", ".jpg"));
                                String photoPath = outputFileUri.getPath();
                                FileOutputStream fileOutputStream = new FileOutputStream(photoPath);
                                BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                                loadedImage.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                                // Closing the stream flushes the buffered bytes. Without it the
                                // file could be incomplete when its path is handed on.
                                bos.close();
                                listener.profilePictureSelected(photoPath);
                            } catch (IOException e) {
                                RaveLog.e(TAG, e.getMessage(), e);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Uploads the selected photo. This could be called when the users clicks in the "save" button
     * 
     * @param path
     *            Path where the photo is located
     * @param listener
     *            Listener to notify the result of the operation
     */
    public void uploadPhoto(String path, RaveCompletionListener listener) {
        RaveLog.i(TAG, "Uploading photo at path " + path);
        // A null or empty path skips the upload, and the completion listener is never called in
        // that case.
        if (path != null && (!path.isEmpty())) {
            MidaLor.usersManager.pushProfilePicture(path, listener);
        }
    }

    /**
     * Setup the profile picture listener
     * 
     * @param listener
     *            The listener to notify
     */
    public void setListener(ProfilePictureListener listener) {
        this.listener = listener;
    }

    public void setSceneContext(RaveSceneContext sceneContext) {
        this.sceneContext = sceneContext;
    }

}
