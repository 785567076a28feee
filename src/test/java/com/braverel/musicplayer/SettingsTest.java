/*
 * Robolectric tests for the settings, profile and suggestion screens opened from the drawer with a
 * user logged in. The settings test saves a new server address and shows that later song requests
 * use it. The profile screen must show the logged-in user, and a suggestion must end with a
 * thank-you dialog and an emptied field. The other test covers the refusals: blank text is stopped
 * with a toast before anything is sent, and a logged-out user gets a dialog asking to log in.
 */
package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsProfileAndSuggestionWorkFromTheDrawer() {
        logIn("1", "Anna Reed", "anna@example.com");
        startApp();
        SettingActivity settings = open(R.id.nav_settings, SettingActivity.class);
        EditText address = settings.findViewById(R.id.et_setting_server);
        // The field starts with the current server address, which ends in a slash; the new address
        // is typed without one.
        assertEquals("http://127.0.0.1:" + server.port() + "/", address.getText().toString());
        address.setText("http://localhost:" + server.port());
        settings.findViewById(R.id.btn_setting_save).performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // later requests go to the saved address: the server names it in the song addresses
        pick(R.id.nav_allsongs);
        waitUntil(() -> list(R.id.rv_latest).getAdapter().getItemCount() > 0);
        tapRow(list(R.id.rv_latest), 0);
        assertEquals("http://localhost:" + server.port() + "/audio/36.wav", AppState.playQueue.get(0).getUrl());

        ProfileActivity profile = open(R.id.nav_profile, ProfileActivity.class);
        // The profile is filled asynchronously, so the test waits for the name before reading the
        // email.
        waitUntil(() -> text(profile, R.id.tv_profile_name).equals("Anna Reed"));
        assertEquals("anna@example.com", text(profile, R.id.tv_profile_email));

        SuggestionActivity suggestion = open(R.id.nav_suggest, SuggestionActivity.class);
        ((EditText) suggestion.findViewById(R.id.et_suggestion)).setText("More jazz, please");
        suggestion.findViewById(R.id.btn_suggestion_send).performClick();
        waitUntil(() -> dialogMessage().equals("Thank you for your suggestion"));
        // A successful send empties the text field.
        assertEquals("", text(suggestion, R.id.et_suggestion));
    }

    @Test
    public void aSuggestionNeedsTextAndALogin() {
        logIn("1", "Anna Reed", "anna@example.com");
        startApp();
        SuggestionActivity suggestion = open(R.id.nav_suggest, SuggestionActivity.class);
        ((EditText) suggestion.findViewById(R.id.et_suggestion)).setText("   ");
        suggestion.findViewById(R.id.btn_suggestion_send).performClick();
        assertEquals("Write your suggestion first", ShadowToast.getTextOfLatestToast());
        // Settle first so a dialog from a request that slipped through would have had time to
        // appear.
        settle();
        assertNull(ShadowDialog.getLatestDialog()); // nothing was sent

        // Clearing the stored user logs out, so the next send must be refused with a dialog
        // instead of a toast.
        new ApiHelper(activity).clearUser();
        suggestion = open(R.id.nav_suggest, SuggestionActivity.class);
        ((EditText) suggestion.findViewById(R.id.et_suggestion)).setText("More jazz, please");
        suggestion.findViewById(R.id.btn_suggestion_send).performClick();
        waitUntil(() -> dialogMessage().equals("Please log in first"));
    }

    /** Picks a drawer item and starts the screen it asks for. */
    private <T extends Activity> T open(int navId, Class<T> screen) {
        pick(navId);
        return next(screen);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the standard message view of the most recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
