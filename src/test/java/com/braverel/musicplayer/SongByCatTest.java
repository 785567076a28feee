/*
 * Robolectric tests for the screen that lists the songs of one category, album, artist, playlist,
 * featured banner or other source. The screen is opened either from a home album row or directly
 * with an intent whose type, id and name extras pick the source. The songs field always holds the
 * screen opened last, and every helper reads from it. The tests check row counts, page loading on
 * scroll, filtering, the empty-state messages with retry, and the queue built when a row is
 * tapped. One test checks that a sticky Album event posted before any rows load does not make the
 * screen throw.
 */
package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;
import com.braverel.utils.EventBusHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.adapters.LatestSongAdapter;
import app.items.Album;

/** The songs of a category, album, artist, server playlist or banner. */
public class SongByCatTest extends AppTestBase {

    /**
     * Replaced by each open or next call; rows, first, waitForMessage and retry all read from the
     * latest screen.
     */
    private SongByCatActivity songs;

    private void open(Intent intent) {
        // setup runs the activity through create, start and resume, so loading has begun when this
        // returns.
        songs = Robolectric.buildActivity(SongByCatActivity.class, intent).setup().get();
    }

    private void open(String type, String id, String name) {
        open(new Intent(RuntimeEnvironment.getApplication(), SongByCatActivity.class)
                .putExtra("type", type).putExtra("id", id).putExtra("name", name));
    }

    private RecyclerView rows() {
        return songs.findViewById(R.id.rv_song_by_cat);
    }

    private void waitForRows(int n) {
        // Both the count and the visibility must hold, so rows that are filled but still hidden do
        // not pass.
        waitUntil(() -> rows().getAdapter().getItemCount() == n && rows().getVisibility() == View.VISIBLE);
    }

    private String first() {
        return ((LatestSongAdapter) rows().getAdapter()).getItem(0).getTitle();
    }

    private void waitForMessage(int message) {
        // Waits until the empty layout is visible and shows the expected message text.
        waitUntil(() -> songs.findViewById(R.id.fl_empty).getVisibility() == View.VISIBLE
                && ((TextView) songs.findViewById(R.id.tv_empty_msg)).getText().toString().equals(songs.getString(message)));
    }

    private void retry() {
        songs.findViewById(R.id.btn_empty_try).performClick();
        idle();
    }

    @Test
    public void albumFromHomeListsItsSongsAndPlaysTheTappedOne() {
        startApp();
        tapRow(list(R.id.rv_home_albums), 1);
        songs = next(SongByCatActivity.class);
        waitForRows(6);
        assertEquals("Glass River", first());
        tapRow(rows(), 2);
        runService();
        // The queue's category string is compared as is; the album test below shows that two
        // same-named albums must still get their own queues.
        assertEquals("albumsGlass Rivers:2", AppState.currentQueueCategory);
        // All six album songs are queued, and the player plays the tapped index 2.
        assertEquals(6, AppState.playQueue.size());
        assertEquals(AppState.playQueue.get(2).getUrl(), PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(PlayerService.player.getPlayWhenReady());
    }

    @Test
    public void eachTypeAsksForItsOwnSongsPageByPage() {
        open("Categories", "1", "Pop");
        // Categories and artists show a first page of 10, and scrolling must load the remaining 2
        // for 12 in all.
        waitForRows(10);
        DashboardSearchTest.scrollUntil(rows(), 12);
        open("Artists", "1", "Orla Venn");
        waitForRows(10);
        DashboardSearchTest.scrollUntil(rows(), 12);
        open("Playlists", "3", "Road Trip");
        // Playlists and featured sources have 8 and 5 songs, which fit on one page.
        waitForRows(8);
        assertEquals("Northern Road", first());
        open("Featured", "3", "Quiet Evenings");
        waitForRows(5);
        assertEquals("Night Garden", first());
    }

    @Test
    public void filterKeepsTheMatchingRowsAndATapPlaysThatSong() {
        open("Albums", "1", "Morning Tide");
        waitForRows(6);
        songs.searchView.setIconified(false);
        songs.searchView.setQuery("light", false);
        // "light" leaves two rows.
        waitForRows(2);
        tapRow(rows(), 1);
        runService();
        // Row 1 of the filtered view is index 2 of the full list, and that index becomes playPos.
        assertEquals(2, AppState.playPos);
        assertEquals("Harbour Lights", AppState.playQueue.get(AppState.playPos).getTitle());
    }

    @Test
    public void emptyStatesShowTheirLayoutAndRetryLoads() {
        setNetwork(false);
        open("Categories", "2", "Rock");
        // With no network the screen shows the no-connection message; once the network is back,
        // retry loads the first 10 rows.
        waitForMessage(R.string.err_internet_not_conn);
        setNetwork(true);
        retry();
        waitForRows(10);

        open("Categories", "99", "Unknown");
        // An id with no songs gives the no-songs message rather than an empty list.
        waitForMessage(R.string.err_no_songs_found);

        // a server that answers no JSON (here: its audio path) is a server error
        String base = "http://127.0.0.1:" + server.port() + "/";
        // The saved address points at the audio path, whose answers are not JSON, so this album
        // opens with the server-error message.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiHelper.PREFS, Context.MODE_PRIVATE).edit()
                .putString(ApiHelper.KEY_SERVER_URL, base + "audio/").commit();
        open("Albums", "4", "Northern Roads");
        waitForMessage(R.string.err_server);
        // AppState.serverUrl is set back to the working base before the retry, which then loads
        // the album's 6 rows.
        AppState.serverUrl = base;
        retry();
        waitForRows(6);
    }

    @Test
    public void aPageAskedForOfflineLoadsWhenScrolledAgainOnline() {
        open("Categories", "1", "Pop");
        waitForRows(10);
        setNetwork(false);
        // This scroll asks for page 2 while offline, so that request fails.
        DashboardSearchTest.scrollStep(rows());
        settle();
        setNetwork(true);
        // Once online, scrolling again must still reach 12 rows, so the failed page must be
        // requested again.
        DashboardSearchTest.scrollUntil(rows(), 12);
    }

    @Test
    public void albumsOfOneNameKeepTheirOwnQueues() {
        open("Albums", "1", "Hits");
        waitForRows(6);
        tapRow(rows(), 0);
        open("Albums", "2", "Hits");
        waitForRows(6);
        tapRow(rows(), 0);
        runService();
        // Both albums are named Hits but have different ids, and after the tap in the second one
        // the current song is that album's first song.
        assertEquals("Glass River", AppState.playQueue.get(AppState.playPos).getTitle());
    }

    /** Catches what a subscriber throws, as the event bus reports it. */
    public static class Failures {
        /**
         * Holds the causingSubscriber of each SubscriberExceptionEvent, which EventBus posts when
         * a subscriber method throws.
         */
        final List<Object> subscribers = new ArrayList<>();

        @Subscribe
        public void on(SubscriberExceptionEvent event) {
            subscribers.add(event.causingSubscriber);
        }
    }

    @Test
    public void aPlayerChangeBeforeAnySongsShowIsTakenWithoutError() {
        Failures failures = new Failures();
        // Registered before the screen opens, so a failure raised while it starts is also
        // recorded.
        EventBusHelper.getBus().register(failures);
        // Offline, so the screen has no rows when the event arrives.
        setNetwork(false);
        open("Albums", "1", "Morning Tide");
        // An album whose fields are all empty strings is posted as a sticky event, so the screen
        // can get it as soon as it is registered.
        EventBusHelper.getBus().postSticky(new Album("", "", "", "", ""));
        EventBusHelper.getBus().unregister(failures);
        // Compares by identity, so only a failure inside this screen's subscriber fails the test.
        assertTrue(failures.subscribers.stream().noneMatch(s -> s == songs));
    }
}
