/*
 * Opens the help center the way the game does, through BFGGameBridge.showSupport, builds the
 * bfgHelpCenterActivity that was started, and drives its contact form by view id, idling the main
 * looper after each tap. Sent requests are read back from ZendeskConfig's request provider, and
 * that list may already hold requests, so tests compare its size or take its last entry. A refusal
 * is read as the message of the newest AlertDialog. The birth year is chosen by clicking a row of
 * the picker dialog's ListView.
 */
package com.telvator.bfglib.bfgHelpCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanevo.bfg.placeholder.BFGGameBridge;
import com.quanevo.bfg.placeholder.GameActivity;
import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.telvator.bfglib.bfgSettings;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The help center's home screen and its contact-us form. */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterTest {

    /**
     * Set by openHelpCenter, which each test must call first; tap, fill and pickBirthYear all look
     * their views up in it.
     */
    private bfgHelpCenterActivity helpCenter;

    /** The game asks for support; the help center opens on its home screen. */
    private void openHelpCenter() throws Exception {
        BfgTestSupport.freshInstall();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).create().get();
        BfgTestSupport.startSdk(game);
        BFGGameBridge.showSupport();
        shadowOf(Looper.getMainLooper()).idle();
        // The help center is built from the exact intent the game started, so it receives the same
        // extras.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(bfgHelpCenterActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its home screen views
        // exist before any tap.
        helpCenter = Robolectric.buildActivity(bfgHelpCenterActivity.class, started).setup().get();
    }

    private void tap(int id) {
        helpCenter.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each form field is a container, and its EditText carries the shared id field_entry, so the
     * lookup goes through the field's own view first.
     */
    private void fill(int field, String text) {
        ((EditText) helpCenter.findViewById(field).findViewById(R.id.field_entry)).setText(text);
    }

    private void fillForm(String name, String email, String subject, String description) {
        fill(R.id.name_field, name);
        fill(R.id.email_field, email);
        fill(R.id.subject_field, subject);
        fill(R.id.description_field, description);
    }

    /** Picks the birth year yearsAgo years back in the form's year picker. */
    private void pickBirthYear(int yearsAgo) {
        // Tapping the year entry opens a dialog holding a list of years.
        helpCenter.findViewById(R.id.birth_year_field).findViewById(R.id.field_entry).performClick();
        ListView years = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Row position yearsAgo is the year that many years back: 30 gives an adult and 12 gives
        // an under-13 user. The clicked view is null, and the id equals the position.
        years.performItemClick(null, yearsAgo, yearsAgo);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the form; returns the message of the dialog it answers with, after closing it. */
    private String sendRefused() {
        // The dialog shown before sending is recorded, so a send that opens no new dialog fails
        // the assert instead of reading an old message.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(R.id.send_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != before && dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        // Dismissed and idled, so the next send starts with no dialog open.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static List<CreateRequest> helpDeskRequests() {
        final List<CreateRequest> all = new ArrayList<CreateRequest>();
        // Requests are gathered only if the provider answers before getAllRequests returns, since
        // the list is returned right after the call; onError leaves it empty.
        ZendeskConfig.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<CreateRequest>>() {
            @Override
            public void onSuccess(List<CreateRequest> requests) {
                all.addAll(requests);
            }

            @Override
            public void onError(ErrorResponse error) {
            }
        });
        return all;
    }

    @Test
    public void validRequestReachesHelpDeskAndShowsInTickets() throws Exception {
        openHelpCenter();
        // The home screen shows the articles and tickets buttons and hides the toolbar container.
        assertEquals(View.VISIBLE, helpCenter.findViewById(R.id.btn_help_articles).getVisibility());
        assertEquals(View.VISIBLE, helpCenter.findViewById(R.id.btn_my_tickets).getVisibility());
        assertEquals(View.GONE, helpCenter.findViewById(R.id.help_center_toolbar_container).getVisibility());

        tap(R.id.contact_us);
        assertEquals("Contact Us", ((TextView) helpCenter.findViewById(R.id.scene_title)).getText().toString());
        fillForm("Ann", "Ann@Example.com ", "Lost save", "My save is gone.");
        pickBirthYear(30);
        tap(R.id.send_button);

        List<CreateRequest> requests = helpDeskRequests();
        // The last entry is taken as the request just sent.
        CreateRequest sent = requests.get(requests.size() - 1);
        assertEquals("Lost save", sent.getSubject());
        assertEquals("My save is gone.", sent.getDescription());
        assertEquals("ann@example.com", bfgSettings.getString("help_center_last_used_email", null));
        // the form gives way to the user's tickets, which list the new one
        assertEquals(helpCenter.getString(R.string.my_tickets), ((TextView) helpCenter.findViewById(R.id.scene_title)).getText().toString());
        // The tickets fragment's root view holds a ListView as its first child, and its adapter
        // items are the ticket subjects.
        ViewGroup ticketsFrame = (ViewGroup) helpCenter.getSupportFragmentManager().findFragmentByTag("help_center_my_requests").getView();
        ListView tickets = (ListView) ticketsFrame.getChildAt(0);
        assertEquals("Lost save", tickets.getAdapter().getItem(tickets.getCount() - 1));
    }

    @Test
    public void formRefusesEmptyFieldBadEmailAndUnder13() throws Exception {
        openHelpCenter();
        tap(R.id.contact_us);
        // The count is taken before any send, to check afterwards that none of the three refusals
        // added a request.
        int sentBefore = helpDeskRequests().size();

        // A description of one space counts as an empty field.
        fillForm("Ann", "ann@example.com", "Lost save", " ");
        assertEquals(helpCenter.getString(R.string.empty_field_error_dialogue), sendRefused());
        // "ann@example" has no dot after the @ part and is refused as an invalid email.
        fillForm("Ann", "ann@example", "Lost save", "My save is gone.");
        assertEquals(helpCenter.getString(R.string.invalid_email_warning), sendRefused());
        fillForm("Ann", "ann@example.com", "Lost save", "My save is gone.");
        // Twelve years back gives an age under 13, which triggers the COPPA refusal.
        pickBirthYear(12);
        assertEquals(helpCenter.getString(R.string.coppa_failure_dialogue), sendRefused());

        assertEquals(sentBefore, helpDeskRequests().size());
        // the under-13 refusal leaves the form for the home screen
        assertEquals(View.VISIBLE, helpCenter.findViewById(R.id.btn_my_tickets).getVisibility());
    }

    @Test
    public void requestCarriesTheFormsEmailAndAPickedFile() throws Exception {
        openHelpCenter();
        tap(R.id.contact_us);
        assertEquals(View.VISIBLE, helpCenter.findViewById(R.id.attachments_button).getVisibility());
        // The file is written into the app's files directory, so the URI handed back points at
        // real content.
        File picked = new File(helpCenter.getFilesDir(), "save.png");
        Files.write(picked.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        tap(R.id.attachments_button);
        // the picker (Belvedere) answers with the file the user picked
        shadowOf(helpCenter).receiveResult(shadowOf(helpCenter).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        fillForm("Ann", "ann@example.com", "Lost save", "My save is gone.");
        pickBirthYear(30);
        tap(R.id.send_button);

        List<CreateRequest> requests = helpDeskRequests();
        CreateRequest sent = requests.get(requests.size() - 1);
        assertEquals("ann@example.com", sent.getEmail());
        // The first attachment of the sent request is read back through the upload provider and
        // must be the bytes written above.
        byte[] attached = ZendeskConfig.INSTANCE.provider().uploadProvider().getUpload(sent.getAttachments().get(0));
        assertEquals("picture", new String(attached, StandardCharsets.UTF_8));
    }
}
