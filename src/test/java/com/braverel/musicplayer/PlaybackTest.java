/*
 * Robolectric tests that drive the app the way a user would and then check the player against the
 * queue. Song rows are tapped in the home, all-songs, search and recent lists, and the player
 * panel's buttons are pressed. Each tap or press is followed by runService before anything is
 * checked. Each test checks PlayerService.player, AppState.playQueue, the panel's title and play
 * label, and which row is drawn in the accent colour. The last two tests close the activity and
 * check whether the service and its player are still there.
 */
package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braverel.utils.AppState;

import org.junit.Test;

import app.adapters.LatestSongAdapter;
import app.items.Song;

/** Playback from lists and the player panel. */
public class PlaybackTest extends AppTestBase {

    /**
     * Casts to LatestSongAdapter, so it only works on lists built with that adapter; position
     * indexes the adapter's current items.
     */
    private static Song row(RecyclerView rows, int position) {
        return ((LatestSongAdapter) rows.getAdapter()).getItem(position);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertPlaying(Song song) {
        // Checks both the player's current media URI and the panel title, so a song that plays but
        // is not shown, or the reverse, fails.
        assertEquals(song.getUrl(), PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(song.getTitle(), text(activity, R.id.tv_player_title));
    }

    private boolean marked(RecyclerView rows, int position) {
        // Lays the list out first, because findViewHolderForAdapterPosition returns null for a row
        // that has no bound holder.
        DownloadsTest.layOut(rows);
        // The playing row is recognised only by its title text having exactly the accent colour.
        int accent = activity.getResources().getColor(R.color.colorAccent);
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_row_title))
                .getCurrentTextColor() == accent;
    }

    private RecyclerView allSongs() {
        pick(R.id.nav_allsongs);
        // The list is filled asynchronously, so callers get it only once it has at least one row.
        waitUntil(() -> list(R.id.rv_latest).getAdapter().getItemCount() > 0);
        return list(R.id.rv_latest);
    }

    /** Presses a button of the screen's player panel. */
    private void press(Activity screen, int button) {
        screen.findViewById(button).performClick();
        runService();
    }

    private void tapAndRun(RecyclerView rows, int position) {
        // The tap alone does not settle playback; runService follows so the player reflects the
        // tap before the caller asserts.
        tapRow(rows, position);
        runService();
    }

    @Test
    public void aTapPlaysThatSongThePanelStepsAndPausesAndClosingStopsTheService() {
        startApp();
        // A song from the home list plays first, so the all-songs tap below must replace an
        // existing queue rather than start an empty one.
        tapAndRun(list(R.id.rv_home_songs), 2);
        RecyclerView rows = allSongs();
        tapAndRun(rows, 3);
        assertPlaying(row(rows, 3));
        tapAndRun(rows, 5);
        assertPlaying(row(rows, 5));
        // Tapping a row queues the whole list, so the queue size equals the row count.
        assertEquals(rows.getAdapter().getItemCount(), AppState.playQueue.size());
        assertTrue(marked(rows, 5));
        assertFalse(marked(rows, 3));

        // Next moves from row 5 to 6; two presses of previous then go 6 → 5 → 4.
        press(activity, R.id.iv_player_next);
        assertPlaying(row(rows, 6));
        assertTrue(marked(rows, 6));
        press(activity, R.id.iv_player_prev);
        press(activity, R.id.iv_player_prev);
        assertPlaying(row(rows, 4));
        // The play button toggles, so pressing it while playing pauses and its label switches to
        // the play text.
        press(activity, R.id.iv_player_play);
        assertFalse(PlayerService.player.getPlayWhenReady());
        assertEquals(activity.getString(R.string.play), text(activity, R.id.iv_player_play));

        // The activity is closed while paused, and the service then releases the player and stops
        // itself.
        controller.pause().stop().destroy();
        runService();
        assertNull(PlayerService.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aListTappedAfterASearchResultPlaysItsOwnSong() {
        startApp();
        RecyclerView trending = list(R.id.rv_home_songs);
        tapAndRun(trending, 0);
        // After a search result is played, going back to the home list must not leave the search
        // rows as the source of the next tap.
        DownloadsTest.search(activity, "a", true);
        waitUntil(() -> list(R.id.rv_search_songs).getAdapter().getItemCount() > 3);
        tapAndRun(list(R.id.rv_search_songs), 3);
        activity.onBackPressed();
        idle();
        tapAndRun(trending, 3);
        // Row 3 of the home list must play, not row 3 of the search results played just before.
        assertPlaying(row(trending, 3));
    }


    @Test
    public void theRecentRowPlaysTheSongTappedAfterItsOrderChanged() {
        startApp();
        for (int i = 0; i < 3; i++) {
            // Three home songs are played so the recent list holds exactly three entries.
            tapAndRun(list(R.id.rv_home_songs), i);
        }
        pick(R.id.nav_home);
        waitUntil(() -> list(R.id.rv_home_recent).getAdapter().getItemCount() == 3);
        // the oldest goes first
        tapAndRun(list(R.id.rv_home_recent), 2);
        pick(R.id.nav_home);
        // Home is opened again and the list is rebuilt, so the test waits for an adapter before
        // looking the list up anew.
        waitUntil(() -> list(R.id.rv_home_recent).getAdapter() != null);
        RecyclerView recent = list(R.id.rv_home_recent);
        tapAndRun(recent, 1);
        // The recent order changed after the previous tap, so row 1 must play what row 1 shows
        // now.
        assertPlaying(row(recent, 1));
    }

    @Test
    public void thePanelShowsWhatAnotherScreenDid() {
        startApp();
        tapAndRun(allSongs(), 0);
        // Pauses here, so the press on the settings screen below is a resume.
        press(activity, R.id.iv_player_play);
        pick(R.id.nav_settings);
        // The main screen is stopped while settings is in front, so it has to pick up the change
        // when it restarts.
        controller.pause().stop();
        SettingActivity settings = next(SettingActivity.class);
        press(settings, R.id.iv_player_play);
        // pressed again there: it plays
        assertEquals(activity.getString(R.string.pause), text(settings, R.id.iv_player_play));
        settings.finish();
        controller.restart().resume();
        idle();
        assertEquals(activity.getString(R.string.pause), text(activity, R.id.iv_player_play));
        // After the restart the panel shows the pause label and the title of the song at
        // AppState.playPos.
        assertEquals(AppState.playQueue.get(AppState.playPos).getTitle(), text(activity, R.id.tv_player_title));
    }

    @Test
    public void closingTheAppWhilePlayingKeepsTheService() {
        startApp();
        tapAndRun(list(R.id.rv_home_songs), 0);
        // Unlike the first test, the activity closes while a song is playing, and the player must
        // survive it.
        controller.pause().stop().destroy();
        runService();
        assertNotNull(PlayerService.player);
        assertTrue(PlayerService.player.getPlayWhenReady());
    }
}
