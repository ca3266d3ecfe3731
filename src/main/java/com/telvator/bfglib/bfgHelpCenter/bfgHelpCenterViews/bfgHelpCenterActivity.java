/*
 * Shows one help center screen at a time in a single fragment container: a landing page, a Zendesk
 * request list or a contact form, with a toolbar whose title and buttons follow the current
 * screen. launchHelpCenterFragment stores the chosen screen's tag in a static field and reports to
 * bfgManagerInternal whether a non-bfg screen is showing. It then refreshes the toolbar and puts
 * the fragment on the back stack, while onBackPressed and onResume keep the tag and the flag in
 * step as the stack shrinks or the activity comes back. A global layout listener switches the
 * fullscreen flags from the measured visible frame. Zendesk-backed screens open only after
 * isZendeskSdkAvailable passes; otherwise an error dialog closes the activity when dismissed.
 */
package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.RequestLoadingListener;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestListFragment;
import com.zendesk.service.ErrorResponse;

/*
 * Hosts the help center screens: landing page, request list and contact us.
 * */
public class bfgHelpCenterActivity extends bfgActivity implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {
        private static final String TAG = "bfgHelpCenterActivity";
        /**
         * Tag of the last launched screen, matched with equalsIgnoreCase by onClick, the toolbar
         * code and onBackPressed; being static, it is shared by every instance and survives
         * recreation.
         */
        private static String mCurrentSelectedFragment = "help_center_landing_page";
        private View mToolbarHolder, mDecorView;
        private TextView mToolbarTitle;
        private ImageButton mToolbarSendButton, mToolbarAttachmentsButton;
        /**
         * Optional callback registered through setBfgHelpCenterMenuOptionsClickListener; it
         * receives option codes 0 for back, 1 for add from the request list, 2 for attachments and
         * 3 for send from contact us.
         */
        private bfgHelpCenterMenuOptionsClickListener mBfgHelpCenterMenuOptionsClickListener;
        /**
         * Static so that onResume can send the last value to bfgManagerInternal again after the
         * activity is recreated or returns from another activity.
         */
        private static boolean sIsShowingNonBfgActivity;

        @SuppressWarnings("RedundantCast")
        @Override
        public void onClick(View v) {
            int i = v.getId();
            if (i == R.id.back_button) {
                onBackPressed();
            } else if (i == R.id.send_button) {  // Send/Add button in the toolbar
                if (mBfgHelpCenterMenuOptionsClickListener != null) {
                    if (mCurrentSelectedFragment.equalsIgnoreCase("help_center_my_requests")) {
                        mBfgHelpCenterMenuOptionsClickListener.onMenuOptionClicked(1);
                        // On the request list the send button acts as an add button. Passing true
                        // pops the request list entry before contact us is added, so back from
                        // contact us returns to the landing page.
                        launchHelpCenterFragment("help_center_contact_us", true);
                    } else if (mCurrentSelectedFragment.equalsIgnoreCase("help_center_contact_us")) {
                        // On contact us, sending is left entirely to the listener, so without a
                        // registered listener the button does nothing on this screen.
                        mBfgHelpCenterMenuOptionsClickListener.onMenuOptionClicked(3);
                    }
                } else {
                    // Without a listener only the add action still works, because it needs nothing
                    // from a fragment.
                    if (mCurrentSelectedFragment.equalsIgnoreCase("help_center_my_requests")) {
                        launchHelpCenterFragment("help_center_contact_us", true);
                    }
                }
            } else if (i == R.id.attachments_button) {  // Attachments button in the toolbar
                if (mBfgHelpCenterMenuOptionsClickListener != null) {
                    // Code 2 is delivered only when a listener is registered; otherwise the tap is
                    // ignored.
                    mBfgHelpCenterMenuOptionsClickListener.onMenuOptionClicked(2);
                }
            }
        }

        /*
        * Switches the window between fullscreen and non-fullscreen mode depending on whether
        * the visible frame leaves room beyond the navigation and status bars.
        * */
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN) on; older versions only
            // have the deprecated name.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The listener detaches itself before it changes window flags and is attached
                // again through the post at the end, so the layout changes caused here are not
                // handled while this call is still running.
                mDecorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                mDecorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            int navigationBarHeight = 0, statusBarHeight = 0;
            // Heights of the navigation bar and status bar, if the system defines them.
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the platform defines no such dimen, so the height stays
            // 0 and only the other bar is subtracted.
            if (resourceId > 0) {
                navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(id);
            }
            Rect visibleFrame = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            int windowHeight = visibleFrame.height();

            // Example: root 1920, navigation bar 144, status bar 72 and visible frame 1704 give
            // 1920 - 216 - 1704 = 0, so the window goes fullscreen; if the keyboard shrinks the
            // frame to 1000, the difference is 704 and fullscreen is forced off.
            int elevation = navigationBarHeight + statusBarHeight;
            int elevationDifference = mDecorView.getRootView().getHeight() - elevation - windowHeight;

            // Zero or less means nothing beyond the system bars is covering the window, so
            // fullscreen is kept; any positive overlap switches to a non-fullscreen window.
            if (elevationDifference <= 0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            // Posting delays re-registration until after the current layout dispatch, so this
            // listener is not added back while the observer is still notifying it.
            mDecorView.post(new Runnable() {
                @Override
                public void run() {
                    mDecorView.getViewTreeObserver().addOnGlobalLayoutListener(bfgHelpCenterActivity.this);
                }
            });
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_help_center_landing);
            // Start the activity in fullscreen mode.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // onGlobalLayout reads mDecorView, so it must be assigned before the listener is
            // registered at the end of onCreate.
            mDecorView = getWindow().getDecorView();
            mToolbarHolder = findViewById(R.id.help_center_toolbar_container);
            mToolbarTitle = (TextView) findViewById(R.id.scene_title);
            ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
            backButton.setOnClickListener(this);
            mToolbarSendButton = (ImageButton) findViewById(R.id.send_button);
            mToolbarSendButton.setOnClickListener(this);
            mToolbarAttachmentsButton = (ImageButton) findViewById(R.id.attachments_button);
            mToolbarAttachmentsButton.setOnClickListener(this);

            // Only a fresh start launches the landing page; after recreation the fragment manager
            // restores the back stack itself, and launching here again would add a duplicate
            // entry.
            if (savedInstanceState == null) {
                launchHelpCenterFragment("help_center_landing_page", false);
            } else {
                // A retained request list still holds the previous activity's listener.
                Fragment requestList = getSupportFragmentManager().findFragmentByTag("help_center_my_requests");
                if (requestList instanceof RequestListFragment) {
                    ((RequestListFragment) requestList).setRequestLoadingListener(createRequestLoadingListener());
                }
            }
            // Registered last so that the first layout callback finds the decor view and the
            // window already set up.
            mDecorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        private void updateToolbarStatus() {
            // Returns early when the toolbar views have not been bound yet, since
            // setToolBarVisibility dereferences them all without checks.
            if (mToolbarHolder == null) {
                return;
            }
            // Maps the current tag to a title and visibilities; the landing page and any unknown
            // tag hide the whole toolbar, and the title is left unchanged.
            switch (mCurrentSelectedFragment) {
                case "help_center_contact_us":
                    setToolbarTitle(getResources().getString(R.string.contact_us));
                    // The attachments button is shown only if attachments are enabled in the Zendesk mobile settings.
                    SafeMobileSettings mobileSettings = ZendeskConfig.INSTANCE.getMobileSettings();
                    // Attachments need both the setting enabled and a positive maximum size; a
                    // limit of 0 hides the button even when attachments are enabled.
                    if (mobileSettings.isAttachmentsEnabled() && mobileSettings.getMaxAttachmentSize() > 0) {
                        setToolBarVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE);
                    } else {
                        setToolBarVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
                    }
                    break;
                case "help_center_my_requests":
                    setToolbarTitle(getResources().getString(R.string.my_tickets));
                    setToolBarVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
                    break;
                default:
                    setToolBarVisibility(View.GONE, View.GONE, View.GONE);
                    break;
            }
        }

        /**
         * Arguments are View visibility constants in the order toolbar, send button, attachments
         * button. The icon shows send on contact us and add elsewhere, matching what onClick does
         * for each screen.
         */
        private void setToolBarVisibility(int toolBar, int sendButton, int attachmentsButton) {
            mToolbarHolder.setVisibility(toolBar);
            mToolbarSendButton.setVisibility(sendButton);
            mToolbarAttachmentsButton.setVisibility(attachmentsButton);
            if (mCurrentSelectedFragment.equalsIgnoreCase("help_center_contact_us")) {
                mToolbarSendButton.setImageResource(R.drawable.ic_send_black_24dp);
            } else {
                mToolbarSendButton.setImageResource(R.drawable.ic_add_black_24dp);
            }
        }

        private void setToolbarTitle(String title) {
            // A null or empty title leaves the previous text in place.
            if (mToolbarTitle != null && !TextUtils.isEmpty(title)) {
                mToolbarTitle.setText(title);
            }
        }

        /**
         * Each successful call adds one back stack entry named after the tag, so the landing page
         * started from onCreate is the bottom entry. Passing true first removes the top entry, so
         * the new screen takes its place instead of stacking above it.
         */
        protected void launchHelpCenterFragment(String tag, boolean isDesiredBackStackFragmentPresent) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment _helpCenterFragment = null;
            switch (tag) {
                case "help_center_my_requests":
                    // When Zendesk is not ready, the method returns before any state changes;
                    // isZendeskSdkAvailable has already shown a dialog that finishes the activity
                    // on dismissal.
                    if (!isZendeskSdkAvailable()) {
                        return;
                    }
                    // The request list is a Zendesk fragment, so the flag is set; contact us and
                    // the landing page are bfg screens and clear it.
                    sIsShowingNonBfgActivity = true;
                    _helpCenterFragment = new RequestListFragment();
                    ((RequestListFragment)_helpCenterFragment).setRequestLoadingListener(createRequestLoadingListener());
                    mCurrentSelectedFragment = "help_center_my_requests";
                    break;
                case "help_center_contact_us":
                    if (!isZendeskSdkAvailable()) {
                        return;
                    }
                    sIsShowingNonBfgActivity = false;
                    _helpCenterFragment = new bfgHelpCenterContactUsFragment();
                    mCurrentSelectedFragment = "help_center_contact_us";
                    break;
                default:
                    sIsShowingNonBfgActivity = false;
                    mCurrentSelectedFragment = "help_center_landing_page";
                    _helpCenterFragment = new bfgHelpCenterHomeFragment();
                    break;
            }
            // The flag and the toolbar are updated from the new tag before the transaction is
            // committed.
            bfgManagerInternal.setIsShowingNonBfgActivity(sIsShowingNonBfgActivity);
            updateToolbarStatus();
            // Retained instances survive configuration changes, which is why onCreate gives a
            // restored request list a fresh loading listener.
            _helpCenterFragment.setRetainInstance(true);
            if (isDesiredBackStackFragmentPresent) {
                // popBackStackImmediate runs synchronously, so the popped entry is gone before the
                // replacing transaction is built.
                fragmentManager.popBackStackImmediate();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction
                    .replace(R.id.fragment_container, _helpCenterFragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }

        /**
         * Builds a new listener on each call, used for both new and restored request lists. Start
         * and finish are only logged; an error logs status, reason and body and shows an error
         * dialog.
         */
        private RequestLoadingListener createRequestLoadingListener() {
            return new RequestLoadingListener() {
                        @Override
                        public void onLoadStarted() {
                            bfgLog.d(TAG,"Loading List of requests");
                        }

                        @Override
                        public void onLoadFinished(int requestsCount) {
                            bfgLog.d(TAG,"Request List loaded successfully");
                        }

                        @Override
                        public void onLoadError(ErrorResponse errorResponse) {
                            bfgLog.e(TAG, "Request List Load Error::\n" +
                                    "Error Status: " + errorResponse.getStatus() + "\n" +
                                    "Error Reason: " + errorResponse.getReason() + "\n" +
                                    "Error Body: " + errorResponse.getResponseBody());
                            showErrorAlertDialog(getString(R.string.error_header), getString(R.string.load_request_error_dialogue), null, null);
                        }
                    };
        }

        @Override
        public void onBackPressed() {
            // The listener hears code 0 before any navigation happens, even when the activity is
            // about to finish.
            if (mBfgHelpCenterMenuOptionsClickListener != null) {
                mBfgHelpCenterMenuOptionsClickListener.onMenuOptionClicked(0);
            }
            // One entry or none means only the landing page is left, so back closes the activity
            // instead of popping it and leaving an empty container.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                // With two entries left, popping returns to the landing page.
                if (getSupportFragmentManager().getBackStackEntryCount() == 2) {
                    mCurrentSelectedFragment = "help_center_landing_page";
                    sIsShowingNonBfgActivity = false;
                    bfgManagerInternal.setIsShowingNonBfgActivity(sIsShowingNonBfgActivity);
                }
                // The toolbar is refreshed before the pop; with more than two entries the tag is
                // not changed here, so the toolbar keeps showing the current tag's state.
                updateToolbarStatus();
                super.onBackPressed();
            } else {
                finish();
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            // Sends the stored flag again on return, for example after the help articles activity
            // set the manager's flag to true directly.
            bfgManagerInternal.setIsShowingNonBfgActivity(sIsShowingNonBfgActivity);
            updateToolbarStatus();
        }

        /**
         * Shortcut that uses the standard error header as the title.
         */
        protected void showErrorAlertDialog(CharSequence dialogueMessage) {
            showErrorAlertDialog(getString(R.string.error_header), dialogueMessage, null, null);
        }

        protected void showErrorAlertDialog(CharSequence dialogueTitle, CharSequence dialogueMessage, DialogInterface.OnDismissListener onDismissListener, DialogInterface.OnClickListener onClickListener) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // A null or empty title or message becomes an empty string. The dialog can be
            // cancelled, its OK button runs onClickListener, and dismissing it by any path runs
            // onDismissListener.
            AlertDialog errorDialog = builder.setCancelable(true)
                    .setTitle(TextUtils.isEmpty(dialogueTitle) ? "" : dialogueTitle)
                    .setMessage(TextUtils.isEmpty(dialogueMessage) ? "" : dialogueMessage)
                    .setOnDismissListener(onDismissListener)
                    .setPositiveButton(getResources().getString(R.string.ok), onClickListener)
                    .show();

            // Resized only after show(), when the dialog window and its attributes exist.
            encapsulateDialogWindow(errorDialog);
        }

        protected void setIsShowingNonBfgActivity(boolean isShowingNonBfgActivity) {
            // Only updates the stored field; bfgManagerInternal receives it at the next launch,
            // back-to-landing step or resume.
            sIsShowingNonBfgActivity = isShowingNonBfgActivity;
        }

        protected void encapsulateDialogWindow(Dialog dialog) {
            // We manually adjust the dialog window size to adjust it according to it's content else it would just set the max possible values.
            if (dialog.getWindow() == null || dialog.getWindow().getAttributes() == null) {
                return;
            }
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copying the current attributes keeps every other window setting and changes only
            // width and height.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
        }

        protected void setBfgHelpCenterMenuOptionsClickListener(bfgHelpCenterMenuOptionsClickListener bfgHelpCenterMenuOptionsClickListener) {
            mBfgHelpCenterMenuOptionsClickListener = bfgHelpCenterMenuOptionsClickListener;
        }

        /**
         * Contract for fragments that handle toolbar actions; the int is one of the option codes
         * sent by onClick and onBackPressed.
         */
        protected interface bfgHelpCenterMenuOptionsClickListener {
            void onMenuOptionClicked(int menuOption);
        }

        protected boolean isZendeskSdkAvailable() {
            // Ready only when the SDK is initialized and SDK settings are already stored; either
            // missing part fails the check.
            if (ZendeskConfig.INSTANCE.isInitialized() && ZendeskConfig.INSTANCE.storage().sdkSettingsStorage().hasStoredSdkSettings()) {
                return true;
            }
            bfgLog.w(TAG, "Zendesk SDK is not initialized yet, or mobile SDK settings are not yet available. Closing help center.");
            // The dialog has no title, and its dismiss listener finishes the activity; returning
            // false tells callers to stop opening the screen.
            showErrorAlertDialog(null, getString(R.string.generic_error_dialogue), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            }, null);
            return false;
        }
}
