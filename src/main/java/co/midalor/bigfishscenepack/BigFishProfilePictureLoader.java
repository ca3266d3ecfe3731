/*
 * Loads a profile image URL into an ImageView with Picasso, sized to the view or to a dp-based
 * fallback and cropped to a circle. The last URL and bitmap live in static fields shared by every
 * instance. A repeated request for the same URL, ignoring case, therefore reuses the stored bitmap
 * without loading. When the URL's authority contains facebook.com, the URL may be rebuilt from the
 * current user's Facebook id. The Picasso load is posted through bfgManager.postRunnable, and its
 * callback saves the bitmap and sets it on the view.
 */
package co.midalor.bigfishscenepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgManager;
import com.facebook.internal.ImageRequest;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

public class BigFishProfilePictureLoader {

    /**
     * Fallback edge length in dp, used when the view has not been laid out yet.
     */
    private static final int DEFAULT_IMAGE_SIZE = 100;
    private static Bitmap sProfilePictureBitmap = null;
    private static String sImageUrl;
    private static int sFixedSizeInPixels;
    private final Context mContext;
    private final ImageView mProfilePictureView;
    private static String sCurrentFacebookId = null;

    public BigFishProfilePictureLoader(Context context, ImageView profileImageView) {
        mContext = context;
        mProfilePictureView = profileImageView;
    }

    public void setImageSize(int imageSize) {
        // Stored in a static field, so the size applies to every loader instance.
        sFixedSizeInPixels = computefixedSizeInPixels(imageSize);
    }

    /**
     * An opaque oval is drawn first, then SRC_IN keeps only the source pixels that fall inside the
     * oval.
     */
    private static Bitmap getRoundedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int canvasColor = 0xFF424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        final RectF rectF = new RectF(rect);


        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(canvasColor);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public void loadProfilePicture(String imageUrl) throws RaveException {
        if(mProfilePictureView == null) {
            throw new RaveException("Profile picture holder not found");
        }
        // A cache hit needs both URLs non-empty, equal ignoring case, and a bitmap already loaded.
        if(!TextUtils.isEmpty(sImageUrl)  && !TextUtils.isEmpty(imageUrl) && sImageUrl.equalsIgnoreCase(imageUrl) && sProfilePictureBitmap != null) {
            mProfilePictureView.setImageBitmap(sProfilePictureBitmap);
        } else {
            if (imageUrl != null) {
                // Width and height read 0 before layout, so the fixed size stands in.
                int width  = mProfilePictureView.getWidth()  != 0 ? mProfilePictureView.getWidth() : getFixedImageSize();
                int height = mProfilePictureView.getHeight() != 0 ? mProfilePictureView.getHeight() : getFixedImageSize();

                mProfilePictureView.setVisibility(View.VISIBLE);

                Uri uri = Uri.parse(imageUrl);

                // getAuthority is null for relative URIs, so it is checked before lowercasing.
                if (uri.getAuthority() != null && uri.getAuthority().toLowerCase().contains("facebook.com")) {
                    String facebookId = MidaLor.getCurrentUser().getFacebookId();
                    if (facebookId != null) {
                        // The URL is rebuilt only the first time a given id appears; a later call
                        // with the same id keeps the URL passed in.
                        if (!facebookId.equals(sCurrentFacebookId)) {
                            sCurrentFacebookId = facebookId;
                            imageUrl = ImageRequest.getProfilePictureUri(facebookId, width, height).toString();
                        }
                    }
                }
                displayImageUsingPicasso(mContext, imageUrl, width, height);

                // Records the URL that was actually requested, which may be the rebuilt one.
                sImageUrl = imageUrl;

            } else {
                // A null URL only clears the remembered URL and leaves the view and stored bitmap
                // as they were.
                sImageUrl = null;
            }
        }

    }

    private int getFixedImageSize() {
        // Zero means no size has been set yet, so the default is converted once and kept.
        if(sFixedSizeInPixels == 0) {
            sFixedSizeInPixels = computefixedSizeInPixels(DEFAULT_IMAGE_SIZE);
        }
        return sFixedSizeInPixels;
    }

    private int computefixedSizeInPixels(int imageSize) {
        // Converts dp to pixels, truncating: 100 dp at density 2.0 gives 200 px, and at 1.5 gives
        // 150.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageSize,
                mContext.getResources().getDisplayMetrics());
    }

    private void displayImageUsingPicasso(final Context context, final String imageUri, final int width, final int height) {
        // The Target object is kept as the view's tag while Picasso loads. The load is only ever posted
        // through the runnable below.
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if(bitmap != null) {
                    sProfilePictureBitmap = bitmap;
                    mProfilePictureView.setImageBitmap(sProfilePictureBitmap);
                }
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
        };
        // Picasso holds targets only weakly, so the tag keeps this one from being collected before
        // the load finishes.
        mProfilePictureView.setTag(target);
        bfgManager.postRunnable(new Runnable() {
            @Override
            public void run() {

                // The image is resized to the target size, center-cropped, then cut into a circle
                // before reaching the target.
                Picasso.with(context).load(imageUri).resize(width, height).centerCrop().transform(new BigFishImageCircleTransform()).into(target );
            }

        });


    }

    private class BigFishImageCircleTransform implements Transformation {
        /**
         * Picasso uses this key to tell the transformed result apart in its cache.
         */
        private static final String BFG_IMAGE_TRANSFORM_KEY = "rounded_profile_pic";

        @Override
        public Bitmap transform(Bitmap source) {
            // For a 200x300 source, size is 200, x is 0 and y is 50, giving the centered square.
            int size = Math.min(source.getWidth(), source.getHeight());

            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
            // createBitmap can return the source itself when the crop covers all of it; the source
            // is recycled only when a new bitmap was made.
            if (squaredBitmap != source) {
                source.recycle();
            }

            Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // The CLAMP shader paints the square's pixels, and drawing a circle of radius r
            // centered at (r, r) leaves everything outside the circle unpainted.
            BitmapShader shader = new BitmapShader(squaredBitmap,
                    BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            // The square is no longer needed once its pixels have been drawn into the output.
            squaredBitmap.recycle();
            return bitmap;
        }

        @Override public String key() { return BFG_IMAGE_TRANSFORM_KEY; }

    }
}
