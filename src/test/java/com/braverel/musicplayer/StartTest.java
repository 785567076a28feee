/*
 * Robolectric tests of the dashboard start, which runs a version check against the server and then
 * loads or withholds the home data. Depending on the answer, the start syncs the stored login and
 * loads the app settings, withholds both when an update is required, or shows the server's message
 * for an unknown or blocked user. Offline, the start falls back to device songs and the settings
 * saved in preferences. A home answer that is not a success shows the server-error layout with a
 * retry button. The server settings changed here are restored after each test.
 */
package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


public class StartTest extends AppTestBase {

    @After
    public void serverSettingsBack() {
        // Puts both server settings back to their defaults, so the next test does not see an
        // update required or a changed latest version.
        server.setSetting("update_required", "false");
        server.setSetting("latest_version_code", "1");
    }

    @Test
    public void onlineStartShowsTheDashboardWithHomeRows() {
        logIn("1", "Old name", "old@example.com");
        // Cleared before start, so "admob" can only come from settings loaded in this run.
        AppState.nativeAdType = "";
        startApp();
        // the version check passed: the login is synced and the app settings are loaded
        waitUntil(() -> AppState.user.getName().equals("Anna Reed") && AppState.nativeAdType.equals("admob"));
        assertEquals("1", AppState.latestVersionCode);
        // The home list shows 10 trending songs.
        assertEquals(10, list(R.id.rv_home_songs).getAdapter().getItemCount());
        assertTrue(view(R.id.ll_home).isShown());
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        tapRow(list(R.id.rv_home_songs), 1);
        runService();
        // Tapping row 1 makes it the current queue position, and the player is set to play it.
        assertEquals(1, AppState.playPos);
        assertTrue(PlayerService.player.getPlayWhenReady());
        assertEquals(AppState.playQueue.get(1).getUrl(),
                PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());
    }

    @Test
    public void anUpdateRequiredLoadsNothingUnlessThisBuildIsTheLatest() {
        server.setSetting("update_required", "true"); // latest is 1, this build 0
        logIn("1", "Old name", "old@example.com");
        AppState.nativeAdType = "";
        startApp();
        waitUntil(() -> AppState.isUpdateRequired);
        // Waits a little longer after the flag, so any loading that still happened would show in
        // the checks below.
        settle();
        assertEquals("Old name", AppState.user.getName());
        assertEquals("", AppState.nativeAdType);

        // The latest version now equals this build's 0, so the same update-required flag no longer
        // blocks loading.
        server.setSetting("latest_version_code", "0");
        startApp();
        waitUntil(() -> AppState.user.getName().equals("Anna Reed") && AppState.nativeAdType.equals("admob"));
    }

    @Test
    public void aRefusedVersionCheckShowsTheServerMessageAndLoadsNothing() {
        AppState.nativeAdType = "";
        logIn("99", "Gone", "gone@example.com"); // unknown user: "-1"
        // Each refused check ends in a dialog with the server's message.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> dialogMessage().equals("Unknown user, please log in again"));
        logIn("3", "Carl Moss", "carl@example.com"); // blocked user: "-2"
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> dialogMessage().equals("Your account is blocked, please contact us"));
        settle();
        // Neither refusal loads the settings.
        assertEquals("", AppState.nativeAdType);
        // The refusal does not log the user out.
        assertTrue(AppState.isLogged);
    }

    @Test
    public void offlineStartLoadsDeviceSongsAndTheSavedSettings() {
        // Fills the device media store that the offline start reads its three songs from.
        MusicLibraryTest.mediaStore();
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiHelper.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ApiHelper.KEY_APP_SETTINGS, "{\"native_ad_type\":\"facebook\"}").commit();
        logIn("1", "Old name", "old@example.com");
        setNetwork(false);
        startApp();
        assertFalse(AppState.isOnline);
        assertEquals("facebook", AppState.nativeAdType);
        assertEquals("Old name", AppState.user.getName());
        // The three device songs form the queue, and the panel shows the first of them.
        assertEquals(3, AppState.playQueue.size());
        assertEquals("/sdcard/Music/amber.mp3", AppState.playQueue.get(0).getPath());
        assertEquals("Amber", ((TextView) activity.findViewById(R.id.tv_player_title)).getText().toString());
        assertEquals("Home", activity.getSupportActionBar().getTitle());
        // only the message and its buttons show, not the empty rows
        assertTrue(view(R.id.btn_empty_music_lib).isShown());
        assertFalse(view(R.id.ll_home).isShown());
    }

    @Test
    public void aHomeAnswerThatIsNoSuccessShowsItsMessageAndRetry() {
        logIn("99", "Gone", "gone@example.com"); // unknown user: "-1"
        // Started without startApp because this start is expected to fail the home request.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> view(R.id.btn_empty_try).isShown());
        assertEquals(activity.getString(R.string.err_server), ((TextView) view(R.id.tv_empty_msg)).getText().toString());
        // Logging in as a valid user first, so the retry's home request succeeds and the home
        // layout appears.
        logIn("1", "Anna Reed", "anna@example.com");
        view(R.id.btn_empty_try).performClick();
        waitUntil(() -> view(R.id.ll_home).isShown());
    }

    private static String dialogMessage() {
        // Reads the message view of the most recently shown dialog.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
