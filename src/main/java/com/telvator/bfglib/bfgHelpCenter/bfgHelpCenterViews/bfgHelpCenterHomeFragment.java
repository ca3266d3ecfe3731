/*
 * Shows the help center landing page with close, help articles, my tickets and contact us
 * controls. Any tap other than close first needs internet reachability. Help articles opens the
 * Zendesk SupportActivity after the SDK check, while the other two ask the host
 * bfgHelpCenterActivity, which it casts to, to switch fragments. When its view is created it
 * requests Zendesk mobile settings if none are stored, and it uses an app drawable for the header
 * icon when one exists.
 */
package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgZendeskManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.ContactUsButtonVisibility;
import com.zendesk.sdk.support.SupportActivity;

public class bfgHelpCenterHomeFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "bfgHelpCenterHomeFragment";
    /**
     * Taken from the inflated root view and used to start the help articles activity.
     */
    private Context mContext;
    private View mRootView;
    private ImageButton mCloseButton;
    private Button mHelpArticles, mMyTickets;
    private TextView mContactUs;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_help_center_landing, container, false);
        mContext = mRootView.getContext();
        initializeViews();

        // Fetch the Zendesk mobile settings if none are stored yet.
        if (!ZendeskConfig.INSTANCE.storage().sdkSettingsStorage().hasStoredSdkSettings()) {
            // Without stored settings the activity's isZendeskSdkAvailable check fails, so
            // fetching here gives the Zendesk buttons a chance to pass it later.
            bfgZendeskManager.fetchZendeskMobileSettings();
        }
        return mRootView;
    }

    private void initializeViews () {
        mCloseButton = (ImageButton) mRootView.findViewById(R.id.close_button);
        mHelpArticles = (Button) mRootView.findViewById(R.id.btn_help_articles);
        mMyTickets = (Button) mRootView.findViewById(R.id.btn_my_tickets);
        mContactUs = (TextView) mRootView.findViewById(R.id.contact_us);

        mCloseButton.setOnClickListener(this);
        mHelpArticles.setOnClickListener(this);
        mMyTickets.setOnClickListener(this);
        mContactUs.setOnClickListener(this);

        // Runs after inflation because the override writes into the header image view of
        // mRootView.
        checkForHeaderIconOverride();
    }

    @Override
    public void onClick(View v) {
        // Close is checked before reachability so it still works offline.
        if (v.getId() == R.id.close_button) {
            getActivity().finish();
        } else if (bfgReachability.reachabilityForInternetConnection() == 0) {
            ((bfgHelpCenterActivity)getActivity()).showErrorAlertDialog(getString(R.string.error_header), getString(R.string.no_connection), null, null);
        }  else if (v.getId() == R.id.btn_help_articles) {
            // Returns when the check fails; the check has already shown a dialog that closes the
            // activity.
            if (!((bfgHelpCenterActivity)getActivity()).isZendeskSdkAvailable()) {
                return;
            }
            // The help articles are shown in a Zendesk activity rather than a bfg one.
            bfgManagerInternal.setIsShowingNonBfgActivity(true);
            // The articles screen opens with its contact us button hidden, categories collapsed
            // and no conversations menu button.
            new SupportActivity.Builder()
                    .withContactUsButtonVisibility(ContactUsButtonVisibility.OFF)
                    .withCategoriesCollapsed(true)
                    .showConversationsMenuButton(false)
                    .show(mContext);
        } else if (v.getId() == R.id.btn_my_tickets) {
            ((bfgHelpCenterActivity)getActivity()).launchHelpCenterFragment("help_center_my_requests", false);
        } else if (v.getId() == R.id.contact_us) {
            ((bfgHelpCenterActivity) getActivity()).launchHelpCenterFragment("help_center_contact_us", false);
        }
    }

    @Override
    public void onResume() {
        // Clears the flag stored in the activity when this page becomes visible again, for example
        // after returning from the articles activity; bfgManagerInternal gets the value at the
        // activity's next update.
        super.onResume();
        ((bfgHelpCenterActivity)getActivity()).setIsShowingNonBfgActivity(false);
        // Hides any soft keyboard still open, for example from the contact form, but only once the
        // view has a window token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getView() != null && getView().getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /*
    This enables your app to override the default LandingPage header icon branding.
    If a drawable named zendesk_landing_page is found in the app's package, it is used instead of the default one.
    * */
    private void checkForHeaderIconOverride() {
        // Any exception during the lookup is logged and the default header icon stays.
        try {
            Resources resources = getResources();
            // Looked up by name in the app's own package, so an app drawable called
            // zendesk_landing_page replaces the default; 0 means no such drawable exists.
            @SuppressLint("DiscouragedApi") int iconResId = resources.getIdentifier("zendesk_landing_page", "drawable", getActivity().getApplication().getPackageName());

            if (iconResId != 0) {
                bfgLog.debug(TAG, "Header icon override resource found. Attempting to replace default header icon.");
                Drawable iconDrawable = ContextCompat.getDrawable(getActivity(), iconResId);
                // If the drawable cannot be resolved, the layout's default icon is kept and only
                // an error is logged.
                if (iconDrawable != null) {
                    ((ImageView) mRootView.findViewById(R.id.iv_header_icon)).setImageDrawable(iconDrawable);
                } else {
                    bfgLog.e(TAG, "Unable to resolve override header icon. Using the default header icon for the landing page.");
                }
            } else {
                bfgLog.debug(TAG, "Header icon override resource not found. Using the default header icon for the landing page.");
            }

        } catch (Exception ex) {
            bfgLog.e(TAG, "Exception occurred while attempting to override Landing Page header icon: " + ex.getLocalizedMessage());
        }
    }
}
