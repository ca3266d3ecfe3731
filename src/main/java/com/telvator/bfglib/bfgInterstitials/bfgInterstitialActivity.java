/*
 * Shows an interstitial scenario as a stack of full-screen overlay layers over a dimmed
 * background, starting with only a centred spinner and registering itself with
 * bfgInterstitialManager when created. The manager later calls presentWithScenario, which builds
 * one OverlayLayout per overlay: each holds a portrait and/or landscape image layer fitted inside
 * percentage gutters, with transparent hotspot buttons placed over the image by guidelines.
 * Tapping a hotspot looks up its transition and routes it to a manager callback chosen by the
 * transition type, and showOverlay keeps exactly one overlay visible. Once the activity has been
 * paused, the next resume finishes it.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHitboxParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHotspotParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialImageParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialOverlayParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgInterstitialActivity extends bfgActivity
{
    protected static final String TAG = "bfgInterstitialActivity";
    /**
     * Packed ARGB colour: alpha 0x55 (85 of 255, about a third opaque) over black, so the app
     * behind shows through dimmed.
     */
    private static final int OVERLAY_BACKGROUND_COLOR = 0x55000000;

    /**
     * Counter behind getUniqueViewId; constraints refer to views by id, so every view used as a
     * constraint anchor needs its own id. Pre-increment makes the first id 1.
     */
    private int mViewId = 0;
    /**
     * Set in onPause and read in onResume, so leaving the activity for any reason (store page,
     * purchase flow, browser) closes it on return.
     */
    private boolean mKillOnResume;
    private ConstraintLayout mRootLayout;
    private ProgressBar mSpinner;
    /**
     * One OverlayLayout per overlay, keyed by overlay.id; filled by layoutWithScenario and walked
     * by showOverlay and updateLayoutOrientations. It stays empty until a scenario is presented,
     * so orientation changes before then do nothing.
     */
    private Map<String, OverlayLayout> mOverlayLayoutMap = new HashMap<>();

    /**
     * These three fields are null until layoutWithScenario runs; hotspot taps and showOverlay read
     * them, and hotspots only exist after that point.
     */
    private bfgInterstitialScenarioParam mScenarioParam;
    private Map<String, bfgInterstitialTransitionParam> mTransitionMap;
    private Map<String, bfgInterstitialOverlayParam> mOverlayMap;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The root fills the window and carries the dimming colour; every later view is added to
        // it.
        mRootLayout = new ConstraintLayout( this );
        ConstraintLayout.LayoutParams rootParams = new ConstraintLayout.LayoutParams( ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT );
        mRootLayout.setBackgroundColor(OVERLAY_BACKGROUND_COLOR);

        mSpinner = new ProgressBar( this );
        mSpinner.setId( getUniqueViewId() );
        mSpinner.setIndeterminate( true );
        ConstraintLayout.LayoutParams spinnerParams = new ConstraintLayout.LayoutParams( ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT );
        // Constraining all four sides to the parent centres the wrap-content spinner.
        spinnerParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        spinnerParams.validate();
        mSpinner.setLayoutParams( spinnerParams );
        mRootLayout.addView( mSpinner );

        setContentView( mRootLayout, rootParams );

        // Registration comes after setContentView so the root layout and spinner exist before the
        // manager can call presentWithScenario.
        bfgInterstitialManager.attachPresentingActivity( this );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // False on the first resume after onCreate, so the activity only finishes when returning
        // from a pause.
        if ( mKillOnResume )
        {
            finish();
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        mKillOnResume = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the attachPresentingActivity call in onCreate.
        bfgInterstitialManager.detachPresentingActivity( this );
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so Back does not finish the activity itself; dismissal is left to
        // the manager, with null tracking params.
        bfgInterstitialManager.getInstance().didRequestDismissal(this, null);
    }

    @Override
    public void onConfigurationChanged( final Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        // Only toggles which orientation layer of each overlay is visible; the overlays already
        // built are reused, not rebuilt.
        updateLayoutOrientations( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT );
    }

    public void presentWithScenario( final bfgInterstitialScenarioParam scenarioParam )
    {
        // View work must run on the UI thread, and the caller may be on another thread. A null
        // scenario simply closes the activity.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if ( scenarioParam == null )
                {
                    finish();
                    return;
                }

                layoutWithScenario( scenarioParam );
            }
        } );
    }

    public void endPresentation()
    {
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        } );
    }

    /**
     * Order matters: the dismiss button is added before the overlays so it lies beneath them,
     * overlays are built hidden, orientation visibility is set, and only then is the start overlay
     * shown.
     */
    private void layoutWithScenario( bfgInterstitialScenarioParam scenarioParam )
    {
        mSpinner.setVisibility( View.GONE );
        mScenarioParam = scenarioParam;
        mTransitionMap = mScenarioParam.transitionMap();
        mOverlayMap = mScenarioParam.overlayMap();

        float gutterPercent = 0;
        if ( mScenarioParam.clientProperties != null && mScenarioParam.clientProperties.gutterPercent != null )
        {
            // Converts a percentage to the fraction that Guideline.guidePercent expects.
            gutterPercent = mScenarioParam.clientProperties.gutterPercent / 100;
        }

        // Full-screen transparent button beneath every overlay. Overlay containers are not
        // clickable, so taps outside an image layer fall through to it and request dismissal with
        // null tracking params.
        Button clickDismissButton = new Button( this );
        clickDismissButton.setId( getUniqueViewId() );
        clickDismissButton.setBackgroundColor( Color.TRANSPARENT );
        clickDismissButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The cast holds because the button was created with this activity as its context.
                bfgInterstitialActivity owner = (bfgInterstitialActivity)v.getContext();
                bfgInterstitialManager.getInstance().didRequestDismissal(owner, null);
            }
        } );
        ConstraintLayout.LayoutParams clickLayout = new ConstraintLayout.LayoutParams( ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT );
        clickLayout.validate();
        clickDismissButton.setLayoutParams( clickLayout );
        mRootLayout.addView( clickDismissButton );

        for ( bfgInterstitialOverlayParam overlay : mScenarioParam.overlays )
        {
            OverlayLayout overlayLayout = new OverlayLayout( this, overlay, gutterPercent );
            mRootLayout.addView( overlayLayout );
            // Every overlay starts hidden; showOverlay reveals one at a time.
            overlayLayout.setVisibility( View.GONE );
            mOverlayLayoutMap.put( overlay.id, overlayLayout );
        }

        updateLayoutOrientations( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT );

        bfgInterstitialTransitionParam startTransition = mScenarioParam.startTransition();
        // The start transition is reported if tracked, and its target overlay is shown with
        // tracking on.
        handleWillPerformTransition( startTransition );
        showOverlay( mOverlayMap.get( startTransition.toOverlayId ), true );
    }

    private void updateLayoutOrientations( boolean isPortrait )
    {
        for ( Map.Entry<String, OverlayLayout> entry : mOverlayLayoutMap.entrySet() )
        {
            OverlayLayout overlayLayout = entry.getValue();
            // The two fields are the same layout when only one orientation asset exists (see the
            // OverlayLayout constructor), so that single layer stays visible in both orientations.
            if (overlayLayout.mPortrait == overlayLayout.mLandscape)
            {
                // Will always display regardless of orientation
                overlayLayout.mPortrait.setVisibility( View.VISIBLE );
            }
            else
            {
                overlayLayout.mPortrait.setVisibility( isPortrait ? View.VISIBLE : View.GONE );
                overlayLayout.mLandscape.setVisibility( isPortrait ? View.GONE : View.VISIBLE );
            }
        }
    }

    /**
     * Full-screen container for one overlay: four gutter guidelines plus up to two image layers,
     * one per orientation. mPortrait and mLandscape are read directly by the activity to switch
     * orientation.
     */
    private class OverlayLayout extends ConstraintLayout
    {
        public ConstraintLayout mPortrait;
        public ConstraintLayout mLandscape;

        private Guideline mGutterTopGuide;
        private Guideline mGutterBottomGuide;
        private Guideline mGutterLeftGuide;
        private Guideline mGutterRightGuide;

        public OverlayLayout( Activity context, bfgInterstitialOverlayParam overlay, float gutterPercent )
        {
            super( context );
            LayoutParams layoutParams = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );

            // Gutters must exist before the layers, because layoutForOrientation constrains each
            // layer to their ids.
            setupGutters( gutterPercent );

            // Each layer is added only if its asset set exists; if both exist, both are children,
            // and updateLayoutOrientations hides one.
            if ( overlay.assets.HDL != null )
            {
                mLandscape = layoutForOrientation( false, overlay );
                addView( mLandscape );
            }
            if ( overlay.assets.HDP != null )
            {
                mPortrait = layoutForOrientation( true, overlay );
                addView( mPortrait );
            }

            // If only one orientation exists, both fields point to that layer, so callers see the
            // same layout whatever the orientation.
            if ( mPortrait != null && mLandscape == null )
            {
                mLandscape = mPortrait;
            }
            if ( mPortrait == null && mLandscape != null )
            {
                mPortrait = mLandscape;
            }

            layoutParams.validate();
            setLayoutParams( layoutParams );
        }

        /**
         * Places four guidelines at gutterPercent in from each edge. For example, 0.1 puts the top
         * guide at 10% and the bottom guide at 90% of the height, and the left and right guides at
         * 10% and 90% of the width. The image layer is kept inside this box.
         */
        private void setupGutters( float gutterPercent )
        {
            mGutterTopGuide = new Guideline( getContext() );
            mGutterTopGuide.setId( getUniqueViewId() );
            LayoutParams topGuideParams = new LayoutParams( LayoutParams.MATCH_PARENT, 0 );
            topGuideParams.guidePercent = gutterPercent;
            topGuideParams.orientation = LayoutParams.HORIZONTAL;
            topGuideParams.validate();
            mGutterTopGuide.setLayoutParams( topGuideParams );
            addView( mGutterTopGuide );

            mGutterBottomGuide = new Guideline( getContext() );
            mGutterBottomGuide.setId( getUniqueViewId() );
            LayoutParams bottomGuideParams = new LayoutParams( LayoutParams.MATCH_PARENT, 0 );
            bottomGuideParams.guidePercent = 1.0f - gutterPercent;
            bottomGuideParams.orientation = LayoutParams.HORIZONTAL;
            bottomGuideParams.validate();
            mGutterBottomGuide.setLayoutParams( bottomGuideParams );
            addView( mGutterBottomGuide );

            mGutterLeftGuide = new Guideline( getContext() );
            mGutterLeftGuide.setId( getUniqueViewId() );
            LayoutParams leftGuideParams = new LayoutParams( 0, LayoutParams.MATCH_PARENT );
            leftGuideParams.guidePercent = gutterPercent;
            leftGuideParams.orientation = LayoutParams.VERTICAL;
            leftGuideParams.validate();
            mGutterLeftGuide.setLayoutParams( leftGuideParams );
            addView( mGutterLeftGuide );

            mGutterRightGuide = new Guideline( getContext() );
            mGutterRightGuide.setId( getUniqueViewId() );
            LayoutParams rightGuideParams = new LayoutParams( 0, LayoutParams.MATCH_PARENT );
            rightGuideParams.guidePercent = 1.0f - gutterPercent;
            rightGuideParams.orientation = LayoutParams.VERTICAL;
            rightGuideParams.validate();
            mGutterRightGuide.setLayoutParams( rightGuideParams );
            addView( mGutterRightGuide );
        }

        /**
         * Builds one orientation layer: picks the background URL, loads the bitmap from the
         * scenario, fits a box with the bitmap's aspect ratio inside the gutters, and lays the
         * image and its hotspot buttons inside it.
         */
        private ConstraintLayout layoutForOrientation( boolean isPortrait, final bfgInterstitialOverlayParam overlay )
        {
            ConstraintLayout returnLayout = new ConstraintLayout( getContext() );

            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams( 0, 0 );

            String url = null;
            // Portrait uses HDP when present; otherwise, and always in landscape, HDL is used.
            if ( isPortrait && overlay.assets.HDP != null )
            {
                url = overlay.assets.HDP.backgroundImageURL;
            }
            else if ( overlay.assets.HDL != null )
            {
                url = overlay.assets.HDL.backgroundImageURL;
            }

            // If the chosen asset has no URL, falls back to HDP, or to HDL when there is no HDP.
            if ( url == null )
            {
                bfgInterstitialImageParam imageParam = overlay.assets.HDP != null ? overlay.assets.HDP : overlay.assets.HDL;
                url = imageParam.backgroundImageURL;
            }

            Bitmap image = mScenarioParam.getImage( url );

            float width = image.getWidth();
            float height = image.getHeight();

            // With 0x0 size, all four sides bound to the gutter guides and this ratio,
            // ConstraintLayout takes the largest centred box of that shape inside the gutters. For
            // example, a 1920x1080 bitmap gives "1.7777778".
            params.dimensionRatio = String.valueOf( width / height );
            params.topToTop = mGutterTopGuide.getId();
            params.bottomToBottom = mGutterBottomGuide.getId();
            params.leftToLeft = mGutterLeftGuide.getId();
            params.rightToRight = mGutterRightGuide.getId();

            ImageView imageView = new ImageView( getContext() );
            imageView.setImageBitmap( image );
            imageView.setId( getUniqueViewId() );
            // Because the layer already has the bitmap's aspect ratio, the image fills it with no
            // letterboxing, so hotspot fractions map directly onto image pixels.
            ConstraintLayout.LayoutParams imgParams = new ConstraintLayout.LayoutParams( ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT );
            imgParams.validate();
            imageView.setLayoutParams( imgParams );
            returnLayout.addView( imageView );

            for ( bfgInterstitialHotspotParam hotspot : overlay.hotspots )
            {
                // The bitmap's own width and height are passed so hotspot pixel coordinates can be
                // turned into fractions of the layer.
                addHotspotToOverlay( returnLayout, overlay, hotspot, width, height, isPortrait );
            }

            params.validate();
            returnLayout.setLayoutParams( params );
            // Clickable, so taps on the image outside any hotspot are consumed instead of reaching
            // the dismiss button beneath.
            returnLayout.setClickable( true );
            return returnLayout;
        }

        private void addHotspotToOverlay( ConstraintLayout layout, final bfgInterstitialOverlayParam overlay, final bfgInterstitialHotspotParam hotspot, float width, float height, boolean isPortrait )
        {
            // Hotspot frames come in bitmap pixel coordinates, one set per orientation, chosen to
            // match the layer being built.
            bfgInterstitialHitboxParam hit = isPortrait ? hotspot.frames.HDP : hotspot.frames.HDL;

            Guideline topGuide = new Guideline( getContext() );
            topGuide.setId( getUniqueViewId() );
            LayoutParams topParams = new LayoutParams( LayoutParams.MATCH_PARENT, 0 );
            topParams.orientation = LayoutParams.HORIZONTAL;
            // Pixel edge to fraction of the layer height. For example, y1 = 270 on a
            // 1080-pixel-high image gives 0.25, so the guide sits a quarter of the way down
            // however the layer is scaled.
            topParams.guidePercent = hit.y1 / height;
            topParams.validate();
            topGuide.setLayoutParams( topParams );
            layout.addView( topGuide );

            Guideline bottomGuide = new Guideline( getContext() );
            bottomGuide.setId( getUniqueViewId() );
            LayoutParams bottomParams = new LayoutParams( LayoutParams.MATCH_PARENT, 0 );
            bottomParams.orientation = LayoutParams.HORIZONTAL;
            bottomParams.guidePercent = hit.y2 / height;
            bottomParams.validate();
            bottomGuide.setLayoutParams( bottomParams );
            layout.addView( bottomGuide );

            Guideline leftGuide = new Guideline( getContext() );
            leftGuide.setId( getUniqueViewId() );
            LayoutParams leftParams = new LayoutParams( 0, LayoutParams.MATCH_PARENT );
            leftParams.orientation = LayoutParams.VERTICAL;
            // Same conversion horizontally. For example, x1 = 480 on a 1920-pixel-wide image gives
            // 0.25.
            leftParams.guidePercent = hit.x1 / width;
            leftParams.validate();
            leftGuide.setLayoutParams( leftParams );
            layout.addView( leftGuide );

            Guideline rightGuide = new Guideline( getContext() );
            rightGuide.setId( getUniqueViewId() );
            LayoutParams rightParams = new LayoutParams( 0, LayoutParams.MATCH_PARENT );
            rightParams.orientation = LayoutParams.VERTICAL;
            rightParams.guidePercent = hit.x2 / width;
            rightParams.validate();
            rightGuide.setLayoutParams( rightParams );
            layout.addView( rightGuide );

            Button button = new Button( getContext() );
            button.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The transition is looked up at tap time; an unknown id is logged and the tap
                    // is otherwise ignored.
                    bfgInterstitialTransitionParam handleTransition = mTransitionMap.get( hotspot.transitionId );

                    if ( handleTransition == null )
                    {
                        bfgLog.e( TAG, "No transition for id " + hotspot.transitionId );
                        return;
                    }

                    handleHotspotClick( overlay, handleTransition );
                }
            } );
            button.setBackgroundColor( Color.TRANSPARENT );

            button.setId( getUniqueViewId() );
            // A 0x0 size with all four sides bound to the hotspot guides makes the button fill
            // exactly the hotspot rectangle.
            ConstraintLayout.LayoutParams buttonParams = new ConstraintLayout.LayoutParams( 0, 0 );
            buttonParams.topToTop = topGuide.getId();
            buttonParams.bottomToBottom = bottomGuide.getId();
            buttonParams.leftToLeft = leftGuide.getId();
            buttonParams.rightToRight = rightGuide.getId();
            buttonParams.validate();
            button.setLayoutParams( buttonParams );
            layout.addView( button );
        }
    }

    /**
     * Ids only grow for the life of this activity instance, so no two views created here share an
     * id.
     */
    private int getUniqueViewId()
    {
        return ++mViewId;
    }

    /**
     * Payload delivery happens only when the overlay has non-empty metadata and the transition
     * triggers a payload. The metadata is parsed as JSON to check it: on failure the manager gets
     * failedToDeliverPayload; on success the re-serialized object is delivered.
     */
    private void handleMetaDataForTransition( bfgInterstitialOverlayParam overlay, bfgInterstitialTransitionParam transition )
    {
        if ( overlay.metadata == null || overlay.metadata.length() == 0 )
        {
            return;
        }

        if (!transition.triggersPayload())
        {
            return;
        }

        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject( overlay.metadata );
        }
        catch (JSONException e)
        {
            bfgLog.e(TAG, "Failed to parse payload for " + mScenarioParam.id + " due to " + e.getMessage());
            bfgInterstitialManager.getInstance().failedToDeliverPayload(this);
            return;
        }

        bfgInterstitialManager.getInstance().didRequestPayloadDelivery( this, jsonObject.toString() );
    }

    private void handleWillPerformTransition( bfgInterstitialTransitionParam transition )
    {
        // Only transitions marked as tracked are reported to the manager.
        if (transition.isTracked())
        {
            bfgInterstitialManager.getInstance().willPerformTransition(this, transition);
        }
    }

    /**
     * Reports the transition and handles any payload first, then builds click tracking params and
     * dispatches on the transition type string.
     */
    private void handleHotspotClick( final bfgInterstitialOverlayParam overlay, bfgInterstitialTransitionParam transition )
    {
        handleWillPerformTransition( transition );
        handleMetaDataForTransition( overlay, transition );
        bfgInterstitialTrackingParams trackingParams = new bfgInterstitialTrackingParams( mScenarioParam.id );

        trackingParams.clicked = 1;
        trackingParams.overlayId = overlay.immutableId;
        trackingParams.hotspotTransitionId = transition.immutableId;

        // Play values are used only when the app store name is exactly "Google"; any other name
        // selects the amazon SKU or URL.
        boolean isGoogle = bfgPurchase.sharedInstance().getAppstoreName().equals( "Google" );

        switch ( transition.type )
        {
            case "HARD_CLOSE":
            {
                bfgInterstitialManager.getInstance().didRequestDismissal( this, null);
                break;
            }
            case "TRIGGER_PURCHASE":
            {
                bfgInterstitialManager.getInstance().didRequestPurchase( this, isGoogle ? transition.sku.play : transition.sku.amazon, trackingParams );
                break;
            }
            case "OPEN_REFERRAL_URL":
            {
                bfgInterstitialManager.getInstance().didRequestOpenReferralURL( this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams );
                break;
            }
            case "OPEN_DEEPLINK":
            {
                bfgInterstitialManager.getInstance().didRequestOpenDeepLink( this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams );
                break;
            }
            case "OPEN_INTERNAL_URL":
            {
                bfgInterstitialManager.getInstance().didRequestOpenInternalURL( this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams );
                break;
            }
            case "OPEN_EXTERNAL_URL":
            {
                bfgInterstitialManager.getInstance().didRequestOpenExternalURL( this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams );
                break;
            }
            case "TRIGGER_OVERLAY":
            {
                // The manager is notified before the overlay switch, which then sends its own
                // didShowOverlay event.
                bfgInterstitialManager.getInstance().didTriggerOverlay( this, trackingParams );
                showOverlay( mOverlayMap.get( transition.toOverlayId ), true );
                break;
            }
            case "OPEN_APPSTORE":
            {
                bfgInterstitialManager.getInstance().didRequestOpenAppStore( this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams );
                break;
            }
            case "OPEN_SURVEY":
            {
                bfgInterstitialManager.getInstance().didRequestOpenSurvey( this, isGoogle ? transition.triggerURL.play : transition.triggerURL.amazon, trackingParams );
                break;
            }
            // Unknown types still get the transition report and payload handling done above, but
            // no action.
            default:
            {
                // Unhandled
                break;
            }
        }
    }

    /**
     * Shows the overlay whose id matches and hides every other one. When track is true, a single
     * didShowOverlay event with shown = 1 is sent for the match.
     */
    private void showOverlay( bfgInterstitialOverlayParam overlay, boolean track )
    {
        for ( Map.Entry<String, OverlayLayout> entry : mOverlayLayoutMap.entrySet() )
        {
            entry.getValue().setVisibility( entry.getKey().equals( overlay.id ) ? View.VISIBLE : View.GONE );
            if (track && entry.getKey().equals( overlay.id ))
            {
                bfgInterstitialTrackingParams trackingParams = new bfgInterstitialTrackingParams( mScenarioParam.id );
                trackingParams.overlayId = overlay.immutableId;
                trackingParams.shown = 1;
                bfgInterstitialManager.getInstance().didShowOverlay( this, trackingParams );
            }
        }
    }

    /**
     * Callbacks for interstitial events; each passes the activity so the receiver knows which
     * presentation the event came from. The parameters named transition carry tracking params;
     * this activity passes null for dismissal requests.
     */
    public interface Manager
    {
        void didShowOverlay(bfgInterstitialActivity interstitial, bfgInterstitialTrackingParams trackingParams);
        void willPerformTransition(bfgInterstitialActivity interstitial, bfgInterstitialTransitionParam transition);
        void failedToDeliverPayload(bfgInterstitialActivity interstitial);
        void didTriggerOverlay( bfgInterstitialActivity interstitial, bfgInterstitialTrackingParams transition );
        void didRequestDismissal( bfgInterstitialActivity interstitial, bfgInterstitialTrackingParams transition );
        void didRequestPayloadDelivery( bfgInterstitialActivity interstitial, String jsonPayload );
        void didRequestOpenAppStore( bfgInterstitialActivity interstitial, String appstoreURL, bfgInterstitialTrackingParams transition );
        void didRequestOpenSurvey( bfgInterstitialActivity interstitial, String url, bfgInterstitialTrackingParams transition );
        void didRequestPurchase( bfgInterstitialActivity interstitial, String sku, bfgInterstitialTrackingParams transition );
        void didRequestOpenReferralURL( bfgInterstitialActivity interstitial, String referralURL, bfgInterstitialTrackingParams transition );
        void didRequestOpenDeepLink( bfgInterstitialActivity interstitial, String deeplinkURL, bfgInterstitialTrackingParams transition );
        void didRequestOpenInternalURL( bfgInterstitialActivity interstitial, String internalURL, bfgInterstitialTrackingParams transition );
        void didRequestOpenExternalURL( bfgInterstitialActivity interstitial, String externalURL, bfgInterstitialTrackingParams transition );
    }
}
