/*
 * Collects a support request made of a name, email, birth year, subject, free-text description and
 * optional images, and submits it as a Zendesk ticket. onCreateView wires the fields and the
 * attachment helpers, and it registers a menu listener with the host activity, which must be a
 * bfgHelpCenterActivity. Menu option 3 validates the form, checks the age, updates the anonymous
 * identity and calls sendFeedback; on failure that method resubmits once, and after a 422 it sends
 * only a reduced set of custom fields. Images come back from a system chooser through
 * onActivityResult into Belvedere and then ImageUploadHelper, whose upload tokens are attached to
 * the ticket. Form contents survive pauses and view rebuilds through a static cache that onPause
 * writes and onResume reads back.
 */
package com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterConst;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgMontserratSemiBoldViews;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgYearPickerListViewAdapter;
import com.zendesk.belvedere.BelvedereCallback;
import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.attachment.AttachmentHelper;
import com.zendesk.sdk.attachment.ImageUploadHelper;
import com.zendesk.sdk.attachment.ZendeskBelvedereProvider;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.impl.DeviceInfo;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.SafeZendeskCallback;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each view build casts getActivity() to bfgHelpCenterActivity for menu callbacks, dialogs and
 * navigation. Because the instance is retained, its non-view fields outlive the views they were
 * built against.
 */
public class bfgHelpCenterContactUsFragment extends Fragment {
    private static final String TAG = bfgHelpCenterContactUsFragment.class.getSimpleName();
    /**
     * This is a single static cache shared by every instance of the fragment. isEmpty true means
     * there is nothing to restore. storeFieldValues fills it, and restoreFieldValues or
     * resetFieldValues consume it and clear it through resetCache.
     */
    private static FieldValuesCache sCachedFieldValues = new FieldValuesCache();
    private static class FieldValuesCache {
        /**
         * This is set to false on every store, even when all the fields are blank. It is set back
         * to true only by resetCache.
         */
        public boolean isEmpty = true;
        public String name;
        public String email;
        public String subject;
        public String description;
        public String birthYear;
        /**
         * This holds the same map object as the fragment's mCurrentSelectedAttachments, not a
         * copy. restoreFieldValues compares by reference to decide whether the images need
         * uploading again.
         */
        public Map<String, BelvedereResult> currentSelectedAttachments;
    }

    private View mRootView;
    private Context mContext;

    private View mNameFieldContainer;
    private View mEmailFieldContainer;
    private View mBirthYearFieldContainer;
    private View mSubjectFieldContainer;
    private View mDescriptionFieldContainer;

    private EditText mNameField;
    private EditText mEmailField;
    private EditText mBirthYearField;
    private EditText mSubjectField;
    private EditText mDescriptionField;

    /**
     * This holds the birth year as text and is kept equal to the birth year field's text by
     * initialization, the picker, reset and restore. The submit path parses it to compute the age.
     */
    private String mBirthYear;
    private ProgressDialog mLoadingIndicator;
    /**
     * This is the resource id of a field container, not of the EditText inside it.
     * requestCurrentFocus resolves it to the row's entry field. -1 marks "no field", so the soft
     * keyboard is hidden instead.
     */
    private int mCurrentFocusedContainerId;
    /**
     * This is fixed when the object is constructed. The year picker relies on it both for the
     * checked row and for turning a tapped row index back into a year.
     */
    private final int mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);

    private AttachmentContainerHost attachmentContainerHost;

    /**
     * The map is keyed by file name, so two picked images that share a name count as one. Removal
     * paths also look entries up by name.
     */
    private Map<String, BelvedereResult> mCurrentSelectedAttachments = new HashMap<>();
    private ImageUploadHelper imageUploadService;
    private ImageUploadHelper.ImageUploadProgressListener imageUploadProgressListener;
    private BelvedereCallback<List<BelvedereResult>> imagesExtracted;
    private AttachmentContainerHost.AttachmentContainerListener attachmentContainerListener;
    /**
     * This acts as a one-shot permit for an automatic resubmit when a request fails. onError reads
     * it and clears it. A submit tap, a reset from the menu and a successful send each set it back
     * to true.
     */
    private boolean mShouldRetrySubmission = false;

    public bfgHelpCenterContactUsFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_help_center_contact_us, container, false);
        mContext = mRootView.getContext();
        // Retaining the instance keeps the upload helper, the attachment map and the focus id
        // across activity recreation, while onCreateView runs again on the same object with new
        // views.
        setRetainInstance(true);
        initializeViews();
        // Only a fresh start puts focus on the name row. On recreation the retained id from the
        // earlier views is kept.
        if (savedInstanceState == null) {
            mCurrentFocusedContainerId = R.id.name_field;
        }
        return mRootView;
    }

    /**
     * The containers must be found first, because label setup, entry lookup and attachment host
     * lookup all search within mRootView and these containers.
     */
    private void initializeViews() {
        mNameFieldContainer = mRootView.findViewById(R.id.name_field);
        mEmailFieldContainer = mRootView.findViewById(R.id.email_field);
        mBirthYearFieldContainer = mRootView.findViewById(R.id.birth_year_field);
        mSubjectFieldContainer = mRootView.findViewById(R.id.subject_field);
        mDescriptionFieldContainer = mRootView.findViewById(R.id.description_field);
        initializeContactUsRows();
        initializeAttachmentsTool();
        attachMenuOptionsEventListener();
    }

    private void initializeContactUsRows() {
        setContactUsFieldLabel(mNameFieldContainer, getResources().getString(R.string.name_label));
        setContactUsFieldLabel(mEmailFieldContainer, getResources().getString(R.string.email_label));
        setContactUsFieldLabel(mBirthYearFieldContainer, getResources().getString(R.string.pick_birth_year_title));
        setContactUsFieldLabel(mSubjectFieldContainer, getResources().getString(R.string.subject_label));
        setContactUsFieldLabel(mDescriptionFieldContainer, getResources().getString(R.string.description_label));

        initializeContactUsEntryFields();
    }

    /**
     * A colon is appended to the label, so "Name" is shown as "Name:". A missing container or
     * label view leaves the row unchanged.
     */
    private void setContactUsFieldLabel(View container, String fieldName) {
        if (container != null) {
            TextView fieldTextView = (TextView)container.findViewById(R.id.field_label);
            if (fieldTextView != null) {
                fieldTextView.setText(fieldName.concat(":"));
            }
        }
    }

    /**
     * Every row holds an entry with the same id, field_entry, so each lookup is scoped to its own
     * container. Touch listeners record which row was touched. Editor-action listeners name the
     * row that should take focus next.
     */
    private void initializeContactUsEntryFields() {
        mNameField = (EditText)mNameFieldContainer.findViewById(R.id.field_entry);
        mEmailField = (EditText)mEmailFieldContainer.findViewById(R.id.field_entry);
        mBirthYearField = (EditText)mBirthYearFieldContainer.findViewById(R.id.field_entry);
        mSubjectField = (EditText)mSubjectFieldContainer.findViewById(R.id.field_entry);
        mDescriptionField = (EditText)mDescriptionFieldContainer.findViewById(R.id.field_entry);

        if (mNameField != null) {
            mNameField.setHint(getString(R.string.name_label));
            mNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            mNameField.setOnTouchListener(generateCustomFieldTouchListener(R.id.name_field));
            // The IME "next" action or Tab on the name field moves to the email row. From email,
            // the same action opens the birth year picker instead of focusing a text entry.
            mNameField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.email_field));
        }

        if (mEmailField != null) {
            mEmailField.setHint(getString(R.string.email_label));
            mEmailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEmailField.setOnTouchListener(generateCustomFieldTouchListener(R.id.email_field));
            mEmailField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.birth_year_field));
        }

        // The birth year cannot be typed. The field is not focusable, shows no cursor, and a click
        // records the row and opens the year picker dialog.
        if (mBirthYearField != null) {
            // Default to the current year
            if (TextUtils.isEmpty(mBirthYear)) {
                // mBirthYear is retained across view rebuilds, so a year already picked survives.
                // Only an empty value falls back to the current year.
                mBirthYear = Integer.toString(mCurrentYear);
            }
            mBirthYearField.setText(mBirthYear);
            mBirthYearField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
            mBirthYearField.setFocusable(false);
            mBirthYearField.setClickable(true);
            mBirthYearField.setCursorVisible(false);
            mBirthYearField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCurrentFocusedContainerId = R.id.birth_year_field;
                    showBirthYearPicker();
                }
            });
        }

        if (mSubjectField != null) {
            mSubjectField.setHint(getString(R.string.subject_label));
            mSubjectField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mSubjectField.setOnTouchListener(generateCustomFieldTouchListener(R.id.subject_field));
            mSubjectField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.description_field));
        }

        if (mDescriptionField != null) {
            mDescriptionField.setHint(getString(R.string.description_label));
            // The weight of 1.0 lets the description row grow into the remaining height of a
            // LinearLayout parent.
            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            mDescriptionField.setLayoutParams(descriptionParams);
            mDescriptionField.setOnTouchListener(generateCustomFieldTouchListener(R.id.description_field));
            // The multi-line flag lets Enter insert a newline. No editor-action listener is
            // attached here, so this is the last field in the keyboard chain.
            mDescriptionField.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }

    private void initializeAttachmentsTool() {
        // The listener and upload helper are built only once so a retained fragment reuses them
        // across view rebuilds; the host is looked up again with each new layout.
        if (attachmentContainerListener == null) {
            // When the host removes an attachment, the file is dropped both from the uploader and
            // from the selection map, which is looked up by file name.
            attachmentContainerListener = new AttachmentContainerHost.AttachmentContainerListener() {
                @Override
                public void attachmentRemoved(File file) {
                    imageUploadService.removeImage(file);
                    mCurrentSelectedAttachments.remove(file.getName());
                }
            };
        }

        // The host view comes from the Zendesk SDK's resource ids. It is looked up again for every
        // new layout and may be null if that id is absent from this layout.
        attachmentContainerHost = (AttachmentContainerHost)mRootView.findViewById(com.zendesk.sdk.R.id.contact_fragment_attachments);
        if (attachmentContainerHost != null) {
            attachmentContainerHost.setState(imageUploadService);
            attachmentContainerHost.setAttachmentContainerListener(attachmentContainerListener);
        }

        if (imageUploadProgressListener == null) {
            // This listener marks each finished file as uploaded in the current host and dismisses
            // the spinner once all uploads are done. On an error it logs the failure, un-selects
            // the image, removes it from the host and shows a generic error dialog.
            imageUploadProgressListener = new ImageUploadHelper.ImageUploadProgressListener() {
                @Override
                public void imageUploaded(UploadResponse mUploadResponse, BelvedereResult image) {
                    // The host is read from the field when the callback fires, so after a view
                    // rebuild the callback targets the newest host.
                    attachmentContainerHost.setAttachmentUploaded(image.getFile());
                }

                @Override
                public void allImagesUploaded(Map<File, UploadResponse> mUploadResponsesToFiles) {
                    dismissLoadingIndicator();
                }

                @Override
                public void imageUploadError(ErrorResponse error, BelvedereResult image) {
                    bfgLog.e(this.getClass().getSimpleName(), String.format(Locale.US,
                            "Image upload error; Reason: %s, Status: %s, isHttpError: %s",
                            error.getReason(),
                            error.getStatus(),
                            error.isHTTPError()));
                    dismissLoadingIndicator();
                    // The image is removed by file name, which matches the key used when it was
                    // added in imagesExtracted.
                    mCurrentSelectedAttachments.remove(image.getFile().getName());
                    if (attachmentContainerHost != null) {
                        attachmentContainerHost.removeAttachment(image.getFile());
                    }

                    ((bfgHelpCenterActivity)getActivity()).showErrorAlertDialog(getString(R.string.generic_error_dialogue));
                }
            };
        }

        // The uploader and its state persist for the life of the retained instance. Later view
        // builds only point it at the same listener again.
        if (imageUploadService == null) {
            imageUploadService = new ImageUploadHelper(imageUploadProgressListener, ZendeskConfig.INSTANCE.provider().uploadProvider());
        }
        else {
            imageUploadService.setImageUploadProgressListener(imageUploadProgressListener);
        }

        // This callback is rebuilt with each view so that it captures the current host and
        // activity. New images are merged by file name, and the first entry for a name wins. The
        // whole incoming list, including names already held, is then passed to AttachmentHelper
        // for processing and upload.
        imagesExtracted = new BelvedereCallback<List<BelvedereResult>>() {
            @Override
            public void success(List<BelvedereResult> imageList) {
                for (BelvedereResult image : imageList) {
                    if (!mCurrentSelectedAttachments.containsKey(image.getFile().getName())) {
                        mCurrentSelectedAttachments.put(image.getFile().getName(), image);
                    }
                }

                SafeMobileSettings mobileSettings = ZendeskConfig.INSTANCE.getMobileSettings();
                AttachmentHelper.processAndUploadSelectedFiles(imageList, imageUploadService, getActivity(), attachmentContainerHost, mobileSettings);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1602 is the request code used when the attach menu option starts the chooser. A
        // cancelled pick, missing data or any other request only dismisses the spinner that was
        // shown before the chooser opened.
        if ( requestCode == 1602
                && resultCode == Activity.RESULT_OK
                && data != null) {
            ZendeskBelvedereProvider.INSTANCE.getBelvedere(getActivity())
                    .getFilesFromActivityOnResult(requestCode, resultCode, data, imagesExtracted);
        }
        else {
            dismissLoadingIndicator();
        }
    }

    @Override
    public void onResume() {
        // The resume first clears the flag that was set when the chooser was launched. It then
        // restores any cached form before focusing a field, so that focus lands on restored
        // content.
        super.onResume();
        ((bfgHelpCenterActivity)getActivity()).setIsShowingNonBfgActivity(false);

        if (!sCachedFieldValues.isEmpty) {
            restoreFieldValues();
        }

        requestCurrentFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause snapshots the form into the static cache. The matching resume restores it and
        // clears the cache again.
        storeFieldValues();
    }

    @Override
    public void onDestroyView() {
        // The dialog was built with this view's context. It is dismissed and dropped here, and
        // showLoadingIndicator creates a new one for the next view.
        super.onDestroyView();
        // The dialog is tied to the activity of these views, so it is dropped with them.
        dismissLoadingIndicator();
        mLoadingIndicator = null;
    }

    /**
     * Only an anonymous identity is changed. It is rebuilt with the new email and keeps its
     * existing name if that name is non-empty. Any other kind of identity, or none, is only
     * logged.
     */
    private void updateIdentity(String email) {
        bfgLog.d(TAG, "Updating existing anonymous identity with an email address");
        Identity currentIdentity = ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity();
        if (currentIdentity != null && currentIdentity instanceof AnonymousIdentity) {
            AnonymousIdentity currentAnonymousIdentity = (AnonymousIdentity) currentIdentity;
            AnonymousIdentity.Builder identityBuilder = new AnonymousIdentity.Builder();

            identityBuilder.withEmailIdentifier(email);

            if (StringUtils.hasLength(currentAnonymousIdentity.getName())) {
                identityBuilder.withNameIdentifier(currentAnonymousIdentity.getName());
            }

            ZendeskConfig.INSTANCE.setIdentity(identityBuilder.build());
        } else {
            bfgLog.d("FacebookSDK", "No valid identity found ");
        }
    }

    private void showBirthYearPicker() {
        int defaultYear = bfgTextUtils.parseInt(mBirthYear, mCurrentYear);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView alertTitle = new bfgMontserratSemiBoldViews.bfgMontserratSemiBoldTextView(mContext);
        bfgYearPickerListViewAdapter listViewAdapter = new bfgYearPickerListViewAdapter(mContext, defaultYear);

        // The checked row is mCurrentYear minus the stored year, so a stored year 20 below the
        // current year checks row 20. This mapping means the adapter's rows run downward from the
        // current year.
        alertDialogBuilder.setSingleChoiceItems(listViewAdapter, mCurrentYear - defaultYear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int year) {
                // The "year" argument is really the row index. Tapping row 30 stores mCurrentYear
                // - 30, which reverses the mapping used for the checked row.
                mBirthYear = String.valueOf(mCurrentYear - year);
                mBirthYearField.setText(mBirthYear);
                dialogInterface.dismiss();
                // After a pick, focus moves on to the subject row, the next row after the birth
                // year.
                onYearPickerDismissed();
            }
        });

        alertTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        alertTitle.setPadding((int)getResources().getDimension(R.dimen.year_picker_title_padding_left), (int)getResources().getDimension(R.dimen.year_picker_title_padding_top), 0, 0);
        alertTitle.setText(getResources().getString(R.string.pick_birth_year_title));
        alertTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        alertTitle.setTextColor(ContextCompat.getColor(mContext, R.color.black));

        alertDialogBuilder.setCustomTitle(alertTitle);
        // The keyboard is hidden before the dialog appears, because the dialog does not use text
        // input.
        bfgKeyboardUtils.hideSoftKeyboard(getActivity());
        alertDialogBuilder.show();
    }

    /**
     * This returns the form to its starting state: blank text, the current year, no attachments,
     * and an empty static cache. It runs after a successful send, on the reset menu option and
     * after the under-13 dialog.
     */
    private void resetFieldValues() {
        if (mNameField != null) {
            mNameField.setText("");
        }

        if (mEmailField != null) {
            mEmailField.setText("");
        }

        if (mSubjectField != null) {
            mSubjectField.setText("");
        }

        if (mDescriptionField != null) {
            mDescriptionField.setText("");
        }


        if (mBirthYearField != null) {
            mBirthYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
            mBirthYearField.setText(mBirthYear);
        }

        // The loop iterates over a snapshot of the values, so entries can be removed from the map
        // during the loop, for example by attachmentRemoved, without disturbing the iteration.
        for (BelvedereResult attachment : new ArrayList<BelvedereResult>(mCurrentSelectedAttachments.values())) {
            imageUploadService.removeImage(attachment.getFile());
            attachmentContainerHost.removeAttachment(attachment.getFile());
        }

        // A new map replaces the old one rather than clearing it, so the attachment map is empty
        // from here on.
        mCurrentSelectedAttachments = new HashMap<String, BelvedereResult>();

        resetCache();
    }

    /**
     * Every value is trimmed before caching. Rows whose entry is missing leave the previous cached
     * value untouched.
     */
    private void storeFieldValues() {
        sCachedFieldValues.isEmpty = false;
        if (mNameField != null) {
            sCachedFieldValues.name = mNameField.getText().toString().trim();
        }

        if (mEmailField != null) {
            sCachedFieldValues.email = mEmailField.getText().toString().trim();
        }

        if (mSubjectField != null) {
            sCachedFieldValues.subject = mSubjectField.getText().toString().trim();
        }

        if (mDescriptionField != null) {
            sCachedFieldValues.description = mDescriptionField.getText().toString().trim();
        }

        if (mBirthYearField != null) {
            sCachedFieldValues.birthYear = mBirthYearField.getText().toString().trim();
        }

        // The map is shared by reference. A restore on this same instance can therefore tell that
        // these attachments are already held and uploaded.
        sCachedFieldValues.currentSelectedAttachments = mCurrentSelectedAttachments;
    }

    private void restoreFieldValues() {
        if (mNameField != null) {
            mNameField.setText(TextUtils.isEmpty(sCachedFieldValues.name) ? "" : sCachedFieldValues.name);
        }

        if (mEmailField != null) {
            mEmailField.setText(TextUtils.isEmpty(sCachedFieldValues.email) ? "" : sCachedFieldValues.email);
        }

        if (mSubjectField != null) {
            mSubjectField.setText(TextUtils.isEmpty(sCachedFieldValues.subject) ? "" : sCachedFieldValues.subject);
        }

        if (mDescriptionField != null) {
            mDescriptionField.setText(TextUtils.isEmpty(sCachedFieldValues.description) ? "" : sCachedFieldValues.description);
        }

        if (mBirthYearField != null) {
            // An empty cached year falls back to the current year, read fresh from the calendar
            // rather than from mCurrentYear.
            mBirthYear = TextUtils.isEmpty(sCachedFieldValues.birthYear) ? Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) : sCachedFieldValues.birthYear;
            mBirthYearField.setText(mBirthYear);
        }

        // A map this instance does not already hold re-runs the extracted-images callback, which
        // uploads every cached attachment again.
        boolean attachmentsAlreadyHeld = sCachedFieldValues.currentSelectedAttachments == mCurrentSelectedAttachments;
        // Only a map this instance did not already hold is replayed through imagesExtracted. A
        // plain pause and resume on one instance therefore triggers no second upload.
        mCurrentSelectedAttachments = sCachedFieldValues.currentSelectedAttachments;
        if (imagesExtracted != null && !attachmentsAlreadyHeld && mCurrentSelectedAttachments.size() > 0) {
            imagesExtracted.success(new ArrayList<BelvedereResult>(mCurrentSelectedAttachments.values()));
        }

        // Clearing the cache right after a restore means that a later resume without a pause in
        // between restores nothing.
        resetCache();
    }

    private static void resetCache() {
        sCachedFieldValues.isEmpty = true;
        sCachedFieldValues.name = null;
        sCachedFieldValues.email = null;
        sCachedFieldValues.subject = null;
        sCachedFieldValues.description = null;
        sCachedFieldValues.birthYear = null;
        sCachedFieldValues.currentSelectedAttachments = null;
    }

    /**
     * This builds and sends one ticket. With removeCustomFields true, the request carries only the
     * name custom field, and otherwise it carries the full list from addCustomFields. The
     * description, subject, ticket form id, device metadata, any configured tags and any finished
     * upload tokens are added to both forms.
     */
    private void sendFeedback(boolean removeCustomFields) {
        CreateRequest request = new CreateRequest();

        if (removeCustomFields) { // Feedback failed previously; send only most basic customer data
            List<CustomField> minimalFieldList = new ArrayList<>();
            // This uses the same field id and trimmed name value as the first entry in
            // addCustomFields.
            minimalFieldList.add(new CustomField(47912927L, mNameField.getText().toString().trim()));
            request.setCustomFields(minimalFieldList);
        }
        else {
            request.setCustomFields(addCustomFields());
        }

        request.setDescription(mDescriptionField.getText().toString().trim());
        request.setSubject(mSubjectField.getText().toString().trim());
        request.setTicketFormId(ZendeskConfig.INSTANCE.getTicketFormId());
        request.setMetadata(new DeviceInfo(mContext).getDeviceInfoAsMapForMetaData());

        // Tags are set only when the mobile settings list at least one tag. Otherwise the request
        // is sent without tags.
        if (ZendeskConfig.INSTANCE.getMobileSettings().getContactZendeskTags().size() > 0) {
            request.setTags(ZendeskConfig.INSTANCE.getMobileSettings().getContactZendeskTags());
        }

        // Only tokens the helper holds when this line runs are attached. A null result leaves the
        // request without attachments.
        List<String> uploadTokens = imageUploadService.getUploadTokens();
        if (uploadTokens != null) {
            request.setAttachments(uploadTokens);
        }

        ZendeskConfig.INSTANCE.provider().requestProvider().createRequest(request, new SafeZendeskCallback<CreateRequest>(new ZendeskCallback<CreateRequest>() {
            @Override
            public void onSuccess(CreateRequest createRequest) {
                bfgLog.d(TAG, "Feedback submitted successfully");
                if (createRequest != null && createRequest.getId() != null) {
                    // A new request is stored with a comment count of 1. A reply without an id is
                    // only logged.
                    ZendeskConfig.INSTANCE.storage().requestStorage().setCommentCount(createRequest.getId(), 1);
                }
                else
                {
                    bfgLog.e(TAG, "Attempted to store a null request in callback");
                }
                // The email is stored in lowercase, which matches the form passed to
                // updateIdentity.
                bfgSettings.set("help_center_last_used_email", mEmailField.getText().toString().trim().toLowerCase());
                bfgSettings.write();
                // The form and cache are cleared before leaving for the requests screen, so the
                // next visit starts blank.
                resetFieldValues();
                ((bfgHelpCenterActivity) getActivity()).launchHelpCenterFragment("help_center_my_requests", true);
                dismissLoadingIndicator();
                mShouldRetrySubmission = true;
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                // Reading the flag and clearing it in one step makes the retry one-shot. If the
                // first failure resubmits and that resubmission fails too, the flag is false and
                // the user sees the error dialog.
                boolean canRetryFeedbackSubmission = mShouldRetrySubmission;
                mShouldRetrySubmission = false;
                boolean shouldResubmitFeedback = false;

                if (errorResponse != null) {
                    Integer status = errorResponse.getStatus();
                    String reason = errorResponse.getReason() == null ? "" : errorResponse.getReason();
                    // This is a local generic message, not the server's response body. It is only
                    // used for logging.
                    String body = getResources().getString(R.string.zendesk_generic_submission_error);

                    bfgLog.e(TAG, "Error occurred while submitting feedback: \nError Status: " + status + "\nError Reason: " + reason + "\nError Body: " + body);
                    if (canRetryFeedbackSubmission) {
                        // Status 422 is treated as a rejection of the custom fields, so the
                        // resubmission sends only the name field. Any other status is reported and
                        // then resent with the full field list.
                        if (status == 422) {
                            shouldResubmitFeedback = true;
                            bfgLog.w(TAG, "Invalid custom feedback fields - removing and retrying");
                        } else {
                            logZendeskSubmissionError(status, reason, body);
                        }
                        // The local flag doubles as the removeCustomFields argument: it is true
                        // only after a 422.
                        sendFeedback(shouldResubmitFeedback);
                    }
                    else {
                        dismissLoadingIndicator();
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getResources().getString(R.string.generic_error_dialogue));
                    }
                }
                else {
                    // With no error response there is no status or reason to report, so only the
                    // generic description is logged. Any retry resends the full field list.
                    logZendeskSubmissionError(getResources().getString(R.string.zendesk_generic_submission_error));
                    if (canRetryFeedbackSubmission) {
                        sendFeedback(false);
                    }
                    else {
                        dismissLoadingIndicator();
                        ((bfgHelpCenterActivity) getActivity()).showErrorAlertDialog(getResources().getString(R.string.generic_error_dialogue));
                    }

                }
            }
        }));
    }

    /**
     * This sends a "zendeskError" event carrying only a description.
     */
    private void logZendeskSubmissionError(String reason) {
        Hashtable<String, Object> zendeskErrorInputParams = new Hashtable<>();
        zendeskErrorInputParams.put("errorDescription", reason);
        bfgReporting.sharedInstance().logGenericError("zendeskError", zendeskErrorInputParams);
    }

    /**
     * This sends the same event as the description-only variant, adding the status code and the
     * error reason.
     */
    private void logZendeskSubmissionError(int errorCode, String errorReason, String errorDescription) {
        Hashtable<String, Object> zendeskErrorInputParams = new Hashtable<>();
        zendeskErrorInputParams.put("errorCode", errorCode);
        zendeskErrorInputParams.put("zendeskErrorResponse", errorReason);
        zendeskErrorInputParams.put("errorDescription", errorDescription);
        bfgReporting.sharedInstance().logGenericError("zendeskError", zendeskErrorInputParams);
    }

    /**
     * The touched row is recorded so that the next requestCurrentFocus returns to it. Returning
     * false leaves normal touch handling, such as cursor placement, intact.
     */
    private View.OnTouchListener generateCustomFieldTouchListener(final int fieldContainerResId) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCurrentFocusedContainerId = fieldContainerResId;
                return false;
            }
        };
    }

    private TextView.OnEditorActionListener generateCustomFieldEditorActionListener(final int nextFocusedField) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // A Tab key press or the IME "next" action records the next row. For the birth
                // year row, a simulated click opens the picker and the event is consumed.
                // Otherwise false lets the system move focus on its own.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_TAB) || actionId == EditorInfo.IME_ACTION_NEXT) {
                    mCurrentFocusedContainerId = nextFocusedField;
                    if (mCurrentFocusedContainerId == R.id.birth_year_field && mBirthYearField != null) {
                        mBirthYearField.performClick();
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Android resource ids are positive, so any real container id passes the check, while -1 takes
     * the else branch. The birth year row gets no focus or keyboard, because it is handled only
     * through its picker.
     */
    private void requestCurrentFocus() {
        if (mCurrentFocusedContainerId >= 0) {
            View fieldContainerView = mRootView.findViewById(mCurrentFocusedContainerId);
            if (fieldContainerView != null) {
                EditText fieldEntryView = (EditText)fieldContainerView.findViewById(R.id.field_entry);
                if (fieldEntryView != null && mCurrentFocusedContainerId != R.id.birth_year_field) {
                    fieldEntryView.requestFocus();
                    bfgKeyboardUtils.showSoftKeyboard(getActivity());
                }
            }
        }
        else {
            // When no row is targeted, the keyboard is kept hidden for this window. This happens
            // after the attach and submit actions set -1.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * This collects device, app, player and session data into custom fields, with the name first.
     * The spend and the last level are added only when present.
     */
    private List<CustomField> addCustomFields() {
        Float PlayerSpend = bfgGameReporting.sharedInstance().getPlayerSpend();
        String lastLevelReached = bfgGameReporting.sharedInstance().getLastLevelPlayed();
        // The divisor 60000 turns milliseconds into minutes, so a stored 120000 becomes 2.0 here.
        double sessionDurationInMinutes = (double) bfgSettings.getLong("session_duration", 0) / 60000.0;
        // The divisor 3600 turns seconds into hours, so a stored 7200 becomes 2.0 here.
        double playTimeInHours = (double) bfgSettings.getLong("game_playtime", 0) / 3600.0;
        Date firstInstallTime = new Date(bfgTimeManager.sharedInstance().getFirstLaunchDateTime());
        List<CustomField> customFields = new ArrayList<>();

        customFields.add(new CustomField(47912927L, mNameField.getText().toString().trim()));
        customFields.add(new CustomField(42265087L, bfgRave.sharedInstance().currentRaveId()));
        customFields.add(new CustomField(114097378474L, bfgSettings.getString("session_id", "")));
        customFields.add(new CustomField(114094160994L, "android " + Build.VERSION.RELEASE));
        customFields.add(new CustomField(114094159133L, Build.MODEL));
        customFields.add(new CustomField(114094159153L, bfgUtils.getAppVersionName()));
        customFields.add(new CustomField(48932648L, String.valueOf(bfgUtils.uid())));
        customFields.add(new CustomField(114094161034L, bfgHelpCenterConst.BFG_INSTALL_TIME_FORMAT.format(firstInstallTime)));

        if (PlayerSpend != null) {
            customFields.add(new CustomField(114094159393L, Float.toString(PlayerSpend)));
        }

        customFields.add(new CustomField(114094159193L, bfgRave.sharedInstance().getCurrentAuthenticatedPlugin()));

        if (!TextUtils.isEmpty(lastLevelReached)) {
            customFields.add(new CustomField(114094161074L, lastLevelReached));
        }

        // String.valueOf on a double always includes a decimal part, so two hours is sent as
        // "2.0".
        String sessionDuration = String.valueOf(sessionDurationInMinutes);
        String playTime = String.valueOf(playTimeInHours);

        customFields.add(new CustomField(114094161094L, sessionDuration));
        customFields.add(new CustomField(114094159213L, playTime));

        // The list is also stored in ZendeskConfig, as well as being returned for this request.
        ZendeskConfig.INSTANCE.setCustomFields(customFields);

        return customFields;
    }

    /**
     * The guard checks that the subject row exists before moving focus to it.
     */
    private void onYearPickerDismissed() {
        if (mSubjectField != null) {
            mCurrentFocusedContainerId = R.id.subject_field;
            requestCurrentFocus();
        }
    }

    /**
     * The null check skips all of this if the fragment has already left its activity by the time
     * the dialog closes. Otherwise the form is wiped and the screen is left through a back press.
     */
    private void onCoppaDialogDismissed(DialogInterface dialogInterface) {
        if (getActivity() != null) {
            resetFieldValues();
            dialogInterface.dismiss();
            getActivity().onBackPressed();
        }
    }

    /**
     * The dialog is built lazily, once per view lifetime. It cannot be cancelled and has a
     * transparent window, so only the progress layout shows.
     */
    private void showLoadingIndicator() {
        if (mLoadingIndicator == null) {
            mLoadingIndicator = new ProgressDialog(mContext);
            mLoadingIndicator.setCancelable(false);
            if (mLoadingIndicator.getWindow() != null) {
                mLoadingIndicator.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        mLoadingIndicator.show();
        // The custom layout is set after show(), once the dialog has been created, so that it
        // replaces the content the dialog sets up for itself.
        mLoadingIndicator.setContentView(R.layout.bfg_transparent_progress_bar);

        ((bfgHelpCenterActivity)getActivity()).encapsulateDialogWindow(mLoadingIndicator);
    }

    /**
     * This does nothing when no dialog exists or none is showing, so callers may invoke it freely.
     */
    private void dismissLoadingIndicator() {
        if (mLoadingIndicator != null && mLoadingIndicator.isShowing()) {
            mLoadingIndicator.dismiss();
        }
    }

    /**
     * Every view build registers a new listener with the activity. Option 0 resets the form,
     * option 2 opens an image chooser, and option 3 validates the form and submits it.
     */
    private void attachMenuOptionsEventListener() {
        ((bfgHelpCenterActivity)getActivity()).setBfgHelpCenterMenuOptionsClickListener(new bfgHelpCenterActivity.bfgHelpCenterMenuOptionsClickListener() {
            @Override
            public void onMenuOptionClicked(int menuResourceId) {
                if (menuResourceId == 0) {
                    resetFieldValues();
                    mShouldRetrySubmission = true;
                }
                else if (menuResourceId == 2) {
                    bfgManagerInternal.setIsShowingNonBfgActivity(true);
                    bfgKeyboardUtils.hideSoftKeyboard(getActivity());
                    // Setting -1 means the resume after the chooser closes hides the keyboard
                    // instead of focusing a row.
                    mCurrentFocusedContainerId = -1;
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // The request code 1602 must match the check in onActivityResult, or the
                    // picked images are never processed.
                    startActivityForResult(Intent.createChooser(intent, "Add Attachments"), 1602);
                    // The spinner stays up until onActivityResult dismisses it on cancel, or until
                    // the upload callbacks dismiss it on completion or error.
                    showLoadingIndicator();
                }
                else if (menuResourceId == 3) {
                    // The retry permit is re-armed for each submit tap, before any validation
                    // runs.
                    mShouldRetrySubmission = true;
                    bfgKeyboardUtils.hideSoftKeyboard(getActivity());
                    mCurrentFocusedContainerId = -1;

                    // A reachability result of 0 is treated as "no connection", and nothing is
                    // sent.
                    if (bfgReachability.reachabilityForInternetConnection() == 0) {
                        ((bfgHelpCenterActivity)getActivity()).showErrorAlertDialog(getString(R.string.error_header), getString(R.string.no_connection), null, null);
                        return;
                    }

                    // All four text rows must be non-empty after trimming. The birth year is not
                    // checked here, because it always holds some value.
                    if (mNameField == null || TextUtils.isEmpty(mNameField.getText().toString().trim())
                            || mEmailField == null
                            || TextUtils.isEmpty(mEmailField.getText().toString().trim())
                            || mSubjectField == null
                            || TextUtils.isEmpty(mSubjectField.getText().toString().trim())
                            || mDescriptionField == null
                            || TextUtils.isEmpty(mDescriptionField.getText().toString().trim())) {
                        ((bfgHelpCenterActivity)getActivity()).showErrorAlertDialog(getResources().getString(R.string.empty_field_error_dialogue));
                        return;
                    }

                    String email = mEmailField.getText().toString().trim();
                    // The whole trimmed string must match Android's email address pattern.
                    boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();

                    if (!validEmail) {
                        ((bfgHelpCenterActivity)getActivity()).showErrorAlertDialog(getString(R.string.invalid_email_warning));
                        return;
                    }

                    // Reads mBirthYear, which is kept in step with the field text, including values
                    // restored from the cache; mBirthYear starts as the current year,
                    // which gives age 0 until a year is picked.
                    int currentAge = mCurrentYear - Integer.valueOf(mBirthYear);
                    // Picking a year 10 below the current one gives an age of 10, so this dialog
                    // appears. Closing it through its button or by dismissing it wipes the form
                    // and leaves the screen.
                    if (currentAge < 13) {
                        ((bfgHelpCenterActivity)getActivity()).showErrorAlertDialog(getString(R.string.error_header), getResources().getString(R.string.coppa_failure_dialogue), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                onCoppaDialogDismissed(dialogInterface);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onCoppaDialogDismissed(dialogInterface);
                            }
                        });
                        return;
                    }

                    // Attachments are locked against deletion while the request is sent, so the
                    // uploaded set stays the same as the tokens gathered in sendFeedback.
                    attachmentContainerHost.setAttachmentsDeletable(false);
                    showLoadingIndicator();
                    // The identity is updated before sendFeedback, so the request is created after
                    // the email has been set on the stored identity.
                    updateIdentity(mEmailField.getText().toString().trim().toLowerCase());
                    sendFeedback(false);
                }
            }
        });
    }

}
