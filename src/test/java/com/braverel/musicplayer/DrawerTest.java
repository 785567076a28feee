/*
 * Drives the main activity's navigation drawer and back key. Drawer items either put a fragment on
 * top or start another activity, and the test checks each pairing by array index. The login item
 * toggles between login and logout, which changes the menu's titles and visibility once the
 * activity resumes. Downloads opens only after a granted storage permission result. Back closes
 * the drawer, then the sliding panel, then the current screen, and on home it asks before exiting.
 * The animate helper advances the drawer and panel animations, since they do not run on their own
 * under Robolectric.
 */
package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.braverel.utils.AppState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import app.albums.AlbumsFragment;
import app.albums.AllSongsFragment;
import app.albums.ArtistsFragment;
import app.albums.DownloadsFragment;
import app.albums.HomeFragment;
import app.albums.MyPlaylistFragment;
import app.albums.PlaylistFragment;
import app.music.fragments.FavouriteFragment;

public class DrawerTest extends AppTestBase {

    @Test
    public void eachDrawerItemOpensItsScreen() {
        startApp();
        // The arrays are paired by index: picking screens[i] must put fragments[i] on top. Home is
        // last, so the loop ends back on the dashboard.
        int[] screens = {R.id.nav_favourite, R.id.nav_myplaylist, R.id.nav_playlist, R.id.nav_artist, R.id.nav_albums,
                R.id.nav_allsongs, R.id.nav_home};
        Class<?>[] fragments = {FavouriteFragment.class, MyPlaylistFragment.class, PlaylistFragment.class,
                ArtistsFragment.class, AlbumsFragment.class, AllSongsFragment.class, HomeFragment.class};
        for (int i = 0; i < screens.length; i++) {
            pick(screens[i]);
            assertEquals(fragments[i], top().getClass());
        }
        int[] activities = {R.id.nav_music_library, R.id.nav_settings, R.id.nav_profile, R.id.nav_suggest, R.id.nav_login};
        Class<?>[] opened = {OfflineMusicActivity.class, SettingActivity.class, ProfileActivity.class,
                SuggestionActivity.class, LoginActivity.class};
        // Each of these items starts an activity. Every pick's intent is read right away, so each
        // check sees its own intent.
        for (int i = 0; i < activities.length; i++) {
            pick(activities[i]);
            assertEquals(opened[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void logInThenLogOutChangesTheMenu() {
        startApp();
        Menu menu = activity.navigationView.getMenu();
        pick(R.id.nav_login);
        // The started LoginActivity is created, given credentials and asked to log in. The test
        // waits until it finishes.
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_email)).setText("ben@example.com");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("ben123");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        controller.pause().resume(); // back from the login screen
        // Once back on the main activity, the login item reads "Logout", the profile item is
        // visible and the logged-in user has id "2".
        assertEquals("Logout", menu.findItem(R.id.nav_login).getTitle().toString());
        assertTrue(menu.findItem(R.id.nav_profile).isVisible());
        assertEquals("2", AppState.user.getId());

        // Picking the same item again now logs out.
        pick(R.id.nav_login);
        assertFalse(AppState.isLogged);
        // logging out opens the login screen; back from it, the menu offers the login again
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        assertEquals("Login", menu.findItem(R.id.nav_login).getTitle().toString());
        assertFalse(menu.findItem(R.id.nav_profile).isVisible());
    }

    @Test
    public void downloadsOpensOnlyOnceStorageIsAllowed() {
        startApp();
        // The first pick only requests storage permission. A denied result with request code 1
        // shows the "cannot use features" toast and leaves home on top.
        pick(R.id.nav_downloads);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());
        assertEquals(HomeFragment.class, top().getClass());

        pick(R.id.nav_downloads);
        // The grant is recorded before the result is delivered, so a permission check made while
        // handling the result also passes.
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(DownloadsFragment.class, top().getClass());
        assertEquals("Downloads", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void backClosesTheDrawerThenThePanelThenTheScreenAndAsksOnTheDashboard() {
        startApp();
        // A song is played first. Then, over AlbumsFragment, the panel is expanded and the drawer
        // opened, so back has three layers to close in order.
        tapRow(list(R.id.rv_home_songs), 0);
        runService();
        pick(R.id.nav_albums);
        activity.navigationView.setCheckedItem(R.id.nav_albums); // as the tap on the item does
        animate();
        activity.slidingPanel.getChildAt(1).performClick(); // a tap on the panel expands it
        animate();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, activity.slidingPanel.getPanelState());
        activity.drawer.openDrawer(GravityCompat.START);
        animate();

        activity.onBackPressed();
        animate();
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, activity.slidingPanel.getPanelState());
        activity.onBackPressed();
        animate();
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, activity.slidingPanel.getPanelState());
        assertEquals(AlbumsFragment.class, top().getClass());
        activity.onBackPressed();
        idle();
        assertEquals(HomeFragment.class, top().getClass());
        assertEquals(R.id.nav_home, activity.navigationView.getCheckedItem().getItemId());

        // On home, back shows an exit dialog instead of finishing. Only its positive button
        // finishes the activity.
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertFalse(activity.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /** Runs the drawer's and the panel's animations to their end. */
    private void animate() {
        // Sixty frames of 16 ms give about one second. The drawer's and panel's settle animations
        // advance only when computeScroll runs, so it is called by hand on each frame.
        for (int i = 0; i < 60; i++) {
            activity.drawer.computeScroll();
            activity.slidingPanel.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
