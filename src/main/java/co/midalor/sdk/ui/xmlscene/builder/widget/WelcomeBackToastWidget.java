/*
 * Shows a short message in a toast-type window that slides up from the bottom of the screen, stays
 * for a set time, slides back down and then removes itself. showWidget builds the view, styles it
 * with an optional CSS engine, fills the "toast-label" text, wraps the view in a container added
 * to the window manager and starts one combined animation. The animation listener keeps an
 * isAnimating flag and removes the container when the animation ends. showWidget ignores calls
 * while that flag is set. setMessage and the duration setters must run before showWidget to affect
 * the toast.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.valrabex.cssengine.CSSEngine;

public class WelcomeBackToastWidget extends AbsPWidgetBuilder {

    private static final String TAG = "WelcomeBackToastWidget";

    public static final String PEGASUS_XML_TAG = "welcome-back-toast-widget";
    public static final String XML_RESOURCE_NAME = "WelcomeBackToastWidget.xml";
    public static final String CSS_RESOURCE_NAME = "WelcomeBackToastWidget.css";
    private static final float VERTICAL_MARGIN = 0.0f;
    /**
     * Time in milliseconds that the toast stays fully shown between sliding in and sliding out;
     * setPresentationDuration clamps negative values to zero.
     */
    private long mPresentationDuration;
    private long mAnimationDuration;
    private CSSEngine mCssEngine;

    private String message;
    private boolean isWelcomeMessage;
    private View currentToastView;
    private boolean isAnimating;

    public void setPresentationDuration(long duration) {
        if (duration < 0) {
            mPresentationDuration = 0;
        } else {
            mPresentationDuration = duration;
        }
    }

    public void setAnimationDuration(long duration) {
        mAnimationDuration = duration;
    }

    /**
     * One animation covers all three phases, so a single listener can remove the window at its
     * end. With a slide time of 500 and a presentation time of 2000, the total is 3000 and the
     * limit is 500/3000, about 0.167. The interpolator rises from 0 to 1 over the first sixth,
     * holds 1 until about 0.833 and falls back to 0 over the last sixth.
     */
    private Animation getViewAnimation() {
        TranslateAnimation animation = getViewTranslateInAnimation();

        final long totalAnimationDuration = (mAnimationDuration * 2) + mPresentationDuration;
        final float animationLimit = (Long.valueOf(mAnimationDuration).floatValue() / Long.valueOf(totalAnimationDuration).floatValue());

        animation.setDuration(totalAnimationDuration);
        animation.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                if (input <= animationLimit) {
                    return input / animationLimit; // Translate up
                } else if (input <= (1.0f - animationLimit)) {
                    return 1.0f; // keep position view visible
                } else {
                    return ((1.0f - input) / (animationLimit)); // translate down
                }
            }
        });

        return animation;
    }

    /**
     * An interpolated value of 0 places the view one parent height below its spot and a value of 1
     * places it in place, so the interpolator's rise and fall become sliding in and sliding out.
     */
    private TranslateAnimation getViewTranslateInAnimation() {
        // Move from the bottom of the screen to the top
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(mAnimationDuration);
        return animation;
    }

    public void showWidget(Context context) {
        if (isAnimating) {
            return;
        }
        Context appContext = context.getApplicationContext();

        Object windowServiceObject = appContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowServiceObject instanceof WindowManager) {
            WindowManager windowManager = (WindowManager) windowServiceObject;
            LayoutParams layoutParams = createWindowManagerLayoutParams(appContext);

            currentToastView = createNewView(appContext);
            if (currentToastView != null) {
                if (mCssEngine != null) {
                    mCssEngine.applyToHierarchy(currentToastView);
                }

                // Setup label
                setupTextViewInsideWidget(currentToastView);

                // The container, not the toast view, is the window's root, so the toast view can
                // be translated inside it and the listener can remove the container as a whole.
                FrameLayout container = new FrameLayout(appContext);
                container.addView(currentToastView);
                windowManager.addView(container, layoutParams);

                Animation animation = getViewAnimation();
                AnimationListener animListener = createNewAnimationListener(windowManager, container);
                animation.setAnimationListener(animListener);
                currentToastView.startAnimation(animation);
            }

            resetPreviousBuildingResult();
        }
    }

    /**
     * Does nothing if no toast has been shown yet; otherwise it clears the animation on the last
     * shown view.
     */
    public void dismissWidget() {
        if (currentToastView != null) {
            currentToastView.clearAnimation();
        }
    }

    private LayoutParams createWindowManagerLayoutParams(Context context) {
        // The window wraps its content, is drawn translucent at the bottom center, and takes
        // neither touches nor focus, so input passes through to whatever lies beneath it.
        LayoutParams windowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_TOAST,
                LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        windowParams.packageName = context.getPackageName();
        windowParams.verticalMargin = VERTICAL_MARGIN;
        windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        return windowParams;
    }

    private void setupTextViewInsideWidget(View rootView) {
        View toastLabel = XMLSceneUtils.findXMLViewById(rootView, "toast-label");
        if (toastLabel instanceof TextView) {
            TextView tv = (TextView) toastLabel;
            tv.setInputType(tv.getInputType() | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            if (isWelcomeMessage) {
                // For a welcome message the label's own text is the template. "%@" placeholders
                // become "%s" for String.format, so a label "Welcome back, %@" with the message
                // "player1" becomes "Welcome back, player1". Otherwise the message replaces the
                // label's text.
                String holder = tv.getText().toString().replace("%@", "%s");
                tv.setText(String.format(holder, message));
            } else {
                tv.setText(message);
            }
        }
    }

    private AnimationListener createNewAnimationListener(final WindowManager windowManager, final View view) {
        return new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The flag is set when the animation actually starts, not when showWidget is
                // called.
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Not used in this case
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Remove window for the WindowManager
                isAnimating = false;
                windowManager.removeView(view);
            }
        };
    }

    /**
     * A different message that arrives while a toast animates clears isAnimating, so the next
     * showWidget call passes its guard. This method leaves the running animation itself untouched.
     */
    public void setMessage(String message, boolean isWelcomeMessage) {
        // If the animation is running and we want to show a different message, stop the animation
        if (isAnimating && !message.equals(this.message)) {
            isAnimating = false;
        }
        this.message = message;
        this.isWelcomeMessage = isWelcomeMessage;
    }

    public void setCssEngine(CSSEngine engine) {
        mCssEngine = engine;
    }
}
