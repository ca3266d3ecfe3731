/*
 * Shows a rate-this-app prompt when a significant event passes a chain of checks, and routes the
 * user's choice to the store review page, a later reminder or a feedback survey.
 * `sharedInstance()` builds the singleton, which reads the `ratings_prompt` setting.
 * `userDidSignificantEvent` calls `ratingConditionsHaveBeenMet` and then `showRatingAlert`. The
 * dialog fragments call back into `rateApp`, `later` and `showSurvey`. Two static flags are shared
 * by the outer class and the fragments: one enables prompting, and one marks a prompt as on
 * screen. Acting on the prompt persists `rating_happened`, which blocks the prompt and hides the
 * main menu rate button from then on.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class bfgRating {

    /**
     * The yes, no and later values are passed to `bfgReportingInternal.updateRatingType` by
     * `rateApp`, `showSurvey` and `later`.
     */
    public static final String BFG_RATING_YES = "yes";
    public static final String BFG_RATING_NO = "no";
    public static final String BFG_RATING_LATER = "later";
    public static final String BFG_RATING_BUTTON = "button";
    /**
     * Both names are posted through `NSNotificationCenter` with a null object: opened when the
     * rating dialog is shown, closed when the user rates, defers or goes to the survey.
     */
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";
    public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";

    private static final String TAG = "bfgRating";
    /**
     * Static, so it outlives the instance; the constructor resets it from settings, and
     * `disableRatingsPermanently` clears it.
     */
    private static boolean sBrgRatingEnabled = false;
    protected static bfgRating sSharedInstance = null;
    /**
     * Set while a rating dialog is showing, so a second significant event cannot stack another
     * prompt; the fragments set and clear it from their lifecycle and buttons.
     */
    private static boolean sRatingsPromptOpen = false;

    private bfgRating() {
        sBrgRatingEnabled = false;
        // A setting of 1, or the setting being absent (default 1), enables prompting; any other
        // value leaves it disabled.
        int rating = bfgSettings.getInteger("ratings_prompt", 1);
        if( 1 == rating ) {
          sBrgRatingEnabled = true;
        }
    }

    /**
     * Synchronized so concurrent first calls create only one instance and the settings read
     * happens once per instance.
     */
    public static synchronized bfgRating sharedInstance() {
        if (null == sSharedInstance) {
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
            sSharedInstance = new bfgRating();
        }
        return sSharedInstance;
    }

    public static void initialize() {
            sharedInstance();
    }

    /**
     * After this, the next `sharedInstance()` call builds a new instance, which re-reads
     * `ratings_prompt` and discards any earlier `enableRatingsPrompt` or `disableRatingsPrompt`
     * call.
     */
    public static synchronized void destroy() {
        if (null != sSharedInstance) {
            sSharedInstance = null;
        }
    }


    /**
    * Call this method through bfgRating.sharedInstance() from the main menu code to send the user to the app's review page.
    */
    public void mainMenuRateApp() {
        rateApp();
    }

    /**
     * A null activity is allowed; both the check and the display fall back to the top-most
     * activity from `bfgManager`.
     */
    public void userDidSignificantEvent(Activity activity) {
        if (ratingConditionsHaveBeenMet(activity))
            showRatingAlert(activity);
    }

    public void mainMenuGiveFeedback(Activity activity) {
      showSurvey(activity);
    }

    /**
     * Call this method through bfgRating.sharedInstance() to hide or show the rate button on a main menu at runtime.
     * 
     * @return true to show, false to hide.
     */
    public boolean canShowMainMenuRateButton() {
        // `rating_happened` is written only by `disableRatingsPermanently`, so the button hides
        // once the user has rated or chosen the survey.
        return (false == bfgSettings.getBoolean("rating_happened", false));
    }

    public void disableRatingsPrompt() {
        bfgLog.debug(TAG, "Disabling ratings prompt.");
        sBrgRatingEnabled = false;
    }

    public void enableRatingsPrompt() {
        bfgLog.debug(TAG, "Enabling ratings prompt.");
        sBrgRatingEnabled = true;
    }

    /**
     * The checks run in a fixed order, and the first failure returns false with a debug log. The
     * order is: a prompt already open, no activity, branding showing, an activity that is not a
     * `FragmentActivity`, no network, already actioned, then prompting disabled.
     */
    public boolean ratingConditionsHaveBeenMet(Activity activity) {

        if (sRatingsPromptOpen) {
            bfgLog.debug(TAG, "Not launching ratings: Attempting to display second instance of ratings dialog.");
            return false;
        }

        if (null == activity) {
          // The fallback activity is only local to this check; `showRatingAlert` repeats the same
          // lookup on its own.
          activity = bfgManager.sharedInstance().getTopMostViewController();
          if (null == activity) {
            bfgLog.debug(TAG, "Not launching ratings: Null activity.");
            return false;
          }
        }

        if (activity instanceof bfgBrandingViewController) {
            bfgLog.debug(TAG, "Not launching ratings: Branding is showing.");
            return false;
        }

        // Required because `showRatingAlert` casts to `FragmentActivity` to reach the support
        // fragment manager.
        if (!(activity instanceof FragmentActivity )) {
            bfgLog.debug(TAG, "Not launching ratings: Activity is not a FragmentActivity.");
            return false;
        }

        // This reads the cached status from `bfgReachability`, which stays not-reachable until
        // connectivity monitoring has been started.
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            bfgLog.debug(TAG, "Not launching ratings: No internet.");
            return false;
        }

        if (true == bfgSettings.getBoolean("rating_happened", false)) {
            bfgLog.debug(TAG, "Not launching ratings: user has already actioned on ratings prompt.");
            return false;
        }
        
        if (!sBrgRatingEnabled) {
            bfgLog.debug(TAG, "Not launching ratings: Ratings disabled.");
            return false;
        }

        return true;
    }

    /**
     * This method does no checks of its own beyond null and casts straight to `FragmentActivity`,
     * so callers should pass it through `ratingConditionsHaveBeenMet` first, as
     * `userDidSignificantEvent` does.
     */
    public void showRatingAlert( Activity activity ) {

        if (null == activity) {
          activity = bfgManager.sharedInstance().getTopMostViewController();
        }

        if (null == activity) {
          return;
        }

        DialogFragment newFragment = new RatingsDialogFragment();
        newFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "tag");

        bfgLog.d(TAG, "BFG SDK - Displaying rating dialog.");
        // The flag is raised at once rather than waiting for the fragment's `onStart`, because
        // `show()` commits asynchronously and a quick second event could otherwise slip through.
        sRatingsPromptOpen = true;
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_OPENED, null), 0);

    }

    /**
     * Going to the survey counts as a "no": it is reported and `rating_happened` is persisted
     * before the user submits anything, so closing the survey unsubmitted still ends all future
     * prompting.
     */
    public void showSurvey( Activity activity ){

        if (null == activity) {
          activity = bfgManager.sharedInstance().getTopMostViewController();
        }

        if (null == activity) {
          return;
        }

        DialogFragment newFragment = new SurveyDialogFragment();
        newFragment.show(((FragmentActivity)activity).getSupportFragmentManager(), "tag");

        bfgLog.d(TAG, "BFG SDK - Displaying survey dialog.");

        logForReporting(BFG_RATING_NO);
        disableRatingsPermanently();

        // The closed notification is posted here although the survey dialog is still open;
        // `sRatingsPromptOpen` is cleared later, by the fragments' `onStop` or close buttons.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
    }

    public void rateApp() {
        // The "yes" is reported even when no `review_url` is configured.
        logForReporting(BFG_RATING_YES);
        String reviewURL = bfgSettings.getString("review_url", null);

        // Without a review URL nothing else happens: the prompt flag is not cleared here and
        // `rating_happened` is not persisted, so the user can be prompted again.
        if (reviewURL != null) {
                bfgLog.debug(TAG, "reviewURL:" + reviewURL);
                // The session end event is tagged as "rate" before leaving the app for the review
                // page.
                bfgManager.sharedInstance().setSessionEndEvent("rate");
                bfgManager.sharedInstance().navigateToURL(reviewURL);
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
                sRatingsPromptOpen = false;
                disableRatingsPermanently();
        }
    }

    /**
     * Defers without persisting anything, so the next significant event that passes the checks
     * shows the prompt again.
     */
    public void later() {
        logForReporting(BFG_RATING_LATER);
        sRatingsPromptOpen = false;
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
    }

    private void logForReporting(String val) {
        bfgReportingInternal.updateRatingType(val);
    }

    /**
     * Clears the in-memory flag for this run and writes `rating_happened` to settings, so the
     * prompt and the main menu rate button stay off in later runs too.
     */
    private void disableRatingsPermanently() {
        sBrgRatingEnabled = false;
        bfgSettings.set("rating_happened", true);
        bfgSettings.write();
    }

    /**
     * The three-choice rating prompt. Its buttons are looked up by resource name from the
     * `ratings_prompt` layout, so that layout must define every id used here or
     * `setOnClickListener` fails on null.
     */
    public static class RatingsDialogFragment extends DialogFragment {

        public Button positiveButton = null;
        public Button neutralButton = null;
        public Button negativeButton = null;

        @Override
        public void onStart() {
            super.onStart();
            sRatingsPromptOpen = true;
        }

        @Override
        public void onStop() {
            super.onStop();
            // The flag is cleared on any stop, including rotation or the app going to the
            // background, and the app pause taken in `onCreateDialog` is released here.
            sRatingsPromptOpen = false;
            bfgManager.resumeApp();
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Activity activity = getActivity();
            View v = LayoutInflater.from(activity).inflate(bfgUtils.getResourceId(activity, "layout", "ratings_prompt"), null);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            builder.setView(v);
            AlertDialog d = builder.create();

            // The dialog can only close through its buttons, so every exit goes through `rateApp`,
            // `later` or `showSurvey`.
            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);

            TextView alertText = (TextView) v.findViewById(bfgUtils.getResourceId(activity, "id", "ratings_alert_text"));
            // The resource string is expected to hold one format placeholder, which is filled with
            // the app's display name.
            alertText.setText(String.format(bfgUtils.getStringFromRes("bfgratings_alert_text"), bfgUtils.getAppDisplayName()));

            positiveButton = (Button) v.findViewById(bfgUtils.getResourceId(activity, "id", "positive_button"));
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    bfgRating.sharedInstance().rateApp();
                }
            });

            neutralButton = (Button) v.findViewById(bfgUtils.getResourceId(activity, "id", "neutral_button"));
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bfgRating.sharedInstance().later();
                    dismiss();
                }
            });

            negativeButton = (Button) v.findViewById(bfgUtils.getResourceId(activity, "id", "negative_button"));
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The survey receives the host activity through `getActivity()`; the rating
                    // dialog is dismissed after the survey has been shown.
                    bfgRating.sharedInstance().showSurvey(getActivity());
                    dismiss();
                }
            });

            // The close button is treated exactly like "later".
            ImageButton closeButton = (ImageButton) v.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bfgRating.sharedInstance().later();
                    dismiss();
                }
            });

            // Pauses the app while the dialog is up; `onStop` resumes it.
            bfgManager.pauseApp();
            return d;
        }
    }

    /**
     * Shown by the survey's submit button. Both of its buttons clear `sRatingsPromptOpen`, and
     * `onStop` resumes the app paused in `onCreateDialog`.
     */
    public static class ThankYouDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = getActivity();
            View v = LayoutInflater.from(activity).inflate(bfgUtils.getResourceId(activity, "layout", "ratings_thanks"), null);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            builder.setView(v);
            AlertDialog d = builder.create();

            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);

            Button positiveButton = (Button) v.findViewById(bfgUtils.getResourceId(activity, "id", "positive_button"));
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    bfgRating.sRatingsPromptOpen = false;
                }
            });

            ImageButton closeButton = (ImageButton) v.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bfgRating.sRatingsPromptOpen = false;
                    dismiss();
                }
            });

            bfgManager.pauseApp();
            return d;
        }

        @Override
        public void onStop() {
            super.onStop();
            bfgManager.resumeApp();
        }
    }

    /**
     * Feedback form with three reason checkboxes and a comment box. On submit it reports the
     * answers if any were given and then replaces itself with the thank-you dialog.
     */
    public static class SurveyDialogFragment extends DialogFragment {
        public CheckBox checkBoxConfused = null;
        public CheckBox checkBoxNoReward = null;
        public CheckBox checkBoxTechIssue = null;
        public EditText editTextComments = null;
        public ScrollView sv = null;
        public Button buttonSubmit = null;

        /**
         * Static and shared across survey instances; written by the layout listener and read by
         * the comment box's touch listener.
         */
        public static boolean softkeyboardIsUp = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = getActivity();
            final View v = LayoutInflater.from(activity).inflate(bfgUtils.getResourceId(activity, "layout", "ratings_survey"), null);
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Tracks the tallest height the root view has reached. Because the window uses
                // adjust-resize, a drop below that height is taken as the soft keyboard being
                // shown.
                private int largestHeight = 0;

                @Override
                public void onGlobalLayout() {

                    // For example, a first layout at 800 sets the largest height to 800. A
                    // keyboard shrinking the view to 500 marks the keyboard up, and returning to
                    // 800 equals the maximum, so the flag goes back to false.
                    int currentHeight = v.getHeight();
                    if(currentHeight > largestHeight)
                    {
                        largestHeight = currentHeight;
                    }
                    else if(currentHeight < largestHeight)
                    {
                        softkeyboardIsUp = true;
                    }
                    else
                    {
                        softkeyboardIsUp = false;
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            builder.setView(v);
            AlertDialog d = builder.create();

            d.setCanceledOnTouchOutside(false);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Adjust-resize makes the window shrink when the keyboard opens, which is what the
            // height listener above relies on.
            d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);

            TextView txtview_detail_request = (TextView) v.findViewById(bfgUtils.getResourceId(activity, "id", "textview_detail_request"));
            // The placeholder string takes the app name and the `darkred` color and is rendered as
            // HTML.
            txtview_detail_request.setText(Html.fromHtml(String.format(bfgUtils.getStringFromRes("ratings_txtview_txt_detail_request_placeholder"),
                                                                        bfgUtils.getAppDisplayName(),
                                                                        bfgUtils.getColorFromRes("darkred"))));

            checkBoxConfused = (CheckBox) v.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_confused"));
            checkBoxNoReward = (CheckBox) v.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_no_reward"));
            checkBoxTechIssue = (CheckBox) v.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_tech_issue"));
            editTextComments = (EditText) v.findViewById(bfgUtils.getResourceId(activity, "id", "edittext_comments"));
            sv = (ScrollView) v.findViewById(bfgUtils.getResourceId(activity, "id", "survey_scrollview"));

            editTextComments.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The scroll happens only when the keyboard is not already up, that is, when
                    // this touch is about to bring it up.
                    if (!softkeyboardIsUp) {
                        // The 500 ms delay lets the keyboard appear and the resize settle before
                        // scrolling the comment box's top into view.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sv.smoothScrollTo(0, editTextComments.getTop());
                            }
                        }, 500);
                    }
                    // Returning false leaves the touch to the `EditText`, so it still takes focus
                    // and opens the keyboard.
                    return false;
                }
            });

            buttonSubmit = (Button) v.findViewById(bfgUtils.getResourceId(activity, "id", "btnSubmit"));

            buttonSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String strEditText = editTextComments.getText().toString();
                    // `matches("")` is true only for an empty string, so whitespace-only comments
                    // still count as feedback. With no box checked and no text, nothing is sent,
                    // but the thank-you dialog still appears.
                    if (checkBoxConfused.isChecked() || checkBoxNoReward.isChecked() || checkBoxTechIssue.isChecked() || !strEditText.matches("")){
                        bfgReporting.sharedInstance().sendSurveyData(checkBoxConfused.isChecked(),
                                checkBoxNoReward.isChecked(),
                                checkBoxTechIssue.isChecked(),
                                editTextComments.getText().toString());
                    }

                    DialogFragment newFragment = new ThankYouDialogFragment();
                    newFragment.show(getFragmentManager(), "tag");
                    dismiss();
                }
            });

            ImageButton closeButton = (ImageButton) v.findViewById(bfgUtils.getResourceId(activity, "id", "close_button"));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Closing without submitting clears the prompt flag directly;
                    // `rating_happened` was already persisted by `showSurvey`.
                    sRatingsPromptOpen = false;
                }
            });

            bfgManager.pauseApp();
            return d;
        }

        @Override
        public void onStop() {
            super.onStop();
            bfgManager.resumeApp();
        }
    }
}
