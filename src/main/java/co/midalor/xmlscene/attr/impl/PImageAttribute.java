/*
 * Puts an image from the scene's asset context onto a built view: as a state-list image on an
 * ImageView, as the left compound drawable on a TextView, or as an indeterminate drawable on a
 * ProgressBar. The asset context arrives in the builder phase, so that phase must run before the
 * finished-view phase, which otherwise does nothing. For progress bars it loads numbered frame
 * files derived from the image path and plays them as a looping animation, falling back to the
 * single image when no frames exist.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.ui.view.PProgressBar;
import co.midalor.xmlscene.util.Files;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.File;
import java.util.ArrayList;

public class PImageAttribute implements IXMLSceneAttribute {

    private static final String extensionSeparator = ".";
    private static final String animationDrawableNumberSeparator = "_";
    private static final String ninePatchExtension = ".9";

    private String imageUri;
    private IAssetsContext assetsContext;
    /**
     * The default wildcard matches every view state; getState is protected, so a subclass can
     * return a narrower set to which the new image is then bound.
     */
    private int[] state = StateSet.WILD_CARD;

    public PImageAttribute() {
    }

    @Override
    public void setupValue(String value) {
        imageUri = value;
    }

    @Override
    public void apply(BuildingResult result) {
        if (result != null && result.view != null && assetsContext != null && !TextUtils.isEmpty(imageUri)) {
            setImage(result.view, assetsContext.getImage(result.view.getContext(), imageUri));
        }
    }

    /**
     * A null bitmap still reaches the setup methods as a null drawable; views of any other type
     * are left unchanged.
     */
    private void setImage(View view, Bitmap bitmap) {
        BitmapDrawable bmp = null;
        if (bitmap != null) {
            bmp = new BitmapDrawable(view.getContext().getResources(), bitmap);
        }
        if (view instanceof ImageView) {
            setupView((ImageView) view, bmp);
        } else if (view instanceof TextView) {
            setupView((TextView) view, bmp);
        } else if (view instanceof ProgressBar) {
            setupView((ProgressBar) view, bmp);
        }
    }

    private void setupView(ProgressBar progressBar, BitmapDrawable firstFrameBitmap) {
        File file = new File(imageUri);
        String fileName = file.getName();

        int index = imageUri.lastIndexOf(File.separator);
        String fileDir = "";
        if(index >= 0){
            fileDir  = imageUri.substring(0, index);
        }

        String fileNameWithoutExtension = Files.getNameWithoutExtension(fileName);
        String fileExtension = "";
        if (!fileNameWithoutExtension.equals("")){
            fileExtension = Files.getFileExtension(fileName);
            if (!TextUtils.isEmpty(fileExtension))
                fileExtension = extensionSeparator + fileExtension;
        }
        // A nine-patch marker moves from the name into the extension so the frame number lands
        // before it: if the helpers split at the last dot, img/spin.9.png gives name spin and
        // extension .9.png.
        if (fileNameWithoutExtension.endsWith(ninePatchExtension)){
            fileExtension = ninePatchExtension + fileExtension;
            fileNameWithoutExtension = Files.getNameWithoutExtension(fileNameWithoutExtension);
        }

        ArrayList<BitmapDrawable> bitmaps = new ArrayList<BitmapDrawable>();
        if(assetsContext != null) {
            // Frames are probed from 1 upward until the asset context returns null, so the first
            // missing number ends the sequence; with no frame 1 there is no animation.
            int frameNumber = 1;
            Bitmap frameBitmap = assetsContext.getImage(progressBar.getContext(), createAnimationDrawableFilePath(fileDir, fileNameWithoutExtension, fileExtension, frameNumber++));
            while (frameBitmap != null) {
                bitmaps.add(new BitmapDrawable(frameBitmap));
                frameBitmap = assetsContext.getImage(progressBar.getContext(), createAnimationDrawableFilePath(fileDir, fileNameWithoutExtension, fileExtension, frameNumber++));
            }
        }

        float duration = 2000.0f;
        if (progressBar instanceof PProgressBar){
            duration = ((PProgressBar) progressBar).getAnimationDuration();
        }
        if (bitmaps.size() > 0) {
            AnimationDrawable animDrawable = new AnimationDrawable();
            // The total duration is shared evenly and truncated: 2000 ms over 3 frames gives 666
            // ms each.
            int durationPerFrame = Float.valueOf(duration / bitmaps.size()).intValue();
            for (BitmapDrawable bmp : bitmaps) {
                animDrawable.addFrame(bmp, durationPerFrame);
            }
            animDrawable.setOneShot(false);
            progressBar.setIndeterminateDrawable(animDrawable);
        } else {
            // With no numbered frames, the image named by the path itself is used, and it may be
            // null.
            progressBar.setIndeterminateDrawable(firstFrameBitmap);
        }

    }

    /**
     * Builds dir, separator, name, underscore, number and extension: dir img, name spin, extension
     * .9.png and number 2 give img/spin_2.9.png; an empty dir adds no separator.
     */
    private static String createAnimationDrawableFilePath(String dir, String fileName, String extension, int number) {
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(dir)) {
            sb.append(dir);
            sb.append(File.separator);
        }
        sb.append(fileName);
        sb.append(animationDrawableNumberSeparator);
        sb.append(Integer.toString(number));
        if (!TextUtils.isEmpty(extension))
            sb.append(extension);
        return sb.toString();
    }

    private void setupView(ImageView imageView, Drawable drawable) {
        imageView.setImageDrawable(getDrawableState(imageView.getDrawable(), drawable));
    }

    private void setupView(TextView textView, Drawable drawable) {
        Drawable[] drawables = textView.getCompoundDrawables();
        // Index 0 is the left entry in the left, top, right, bottom array; the other three are
        // passed back unchanged.
        drawables[0] = getDrawableState(drawables[0], drawable);

        // custom bounds on the drawable
        if (drawables[0] != null) {
            // setCompoundDrawables draws with the drawable's existing bounds, so they are set to
            // its intrinsic size first.
            drawables[0].setBounds(0, 0, drawables[0].getIntrinsicWidth(), drawables[0].getIntrinsicHeight());
        }

        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    /**
     * Returns a state list that maps getState to the new image. A drawable that is not a state
     * list becomes the wildcard fallback after it, and since a state list picks its first matching
     * entry, the new image wins under the default wildcard state. An existing state list is reused
     * and extended in place.
     */
    private Drawable getDrawableState(Drawable oldDrawable, Drawable newDrawable) {
        StateListDrawable drawable;

        // check existing source and set it as default if exists
        if (oldDrawable instanceof StateListDrawable) {
            drawable = (StateListDrawable) oldDrawable;
        } else {
            drawable = new StateListDrawable();
            drawable.addState(getState(), newDrawable);
            drawable.addState(StateSet.WILD_CARD, oldDrawable);
            return drawable;
        }

        // add or replace state
        drawable.addState(getState(), newDrawable);
        return drawable;
    }

    protected int[] getState() {
        return state;
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder result) {
        assetsContext = result.getAssetsContext();
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder, IXMLSceneConcreteViewBuilder viewBuilder) {
    }
}
