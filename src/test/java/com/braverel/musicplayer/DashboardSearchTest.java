/*
 * Drives the dashboard under Robolectric by switching bottom-navigation tabs, tapping home rows
 * and "all" links, and submitting toolbar searches. It then checks which fragment is on top, which
 * activity was started and what the player is playing. Small helpers wrap the gestures: tab
 * selects a navigation item, submit opens the toolbar SearchView and submits a query, and
 * scrollStep and scrollUntil lay a list out at a fixed size and sweep it to its end so paged lists
 * ask for their next page. Expected counts such as 10 songs in the summary or 28 after paging come
 * from the data the test server answers with. The later tests cover ordering cases: a query
 * submitted after the last page has loaded, a query replaced before its answer arrives, and a
 * trending tap made after a search tap.
 */
package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.braverel.utils.AppState;
import com.braverel.utils.DownloadsDatabase;
import com.irfaan008.irbottomnavigation.SpaceNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import app.albums.AlbumSearchFragment;
import app.albums.AllSongsFragment;
import app.albums.ArtistAlbumsFragment;
import app.albums.ArtistsFragment;
import app.albums.AlbumsFragment;
import app.albums.CategoriesFragment;
import app.albums.HomeFragment;
import app.albums.LatestFragment;
import app.albums.RecentFragment;
import app.albums.SearchFragment;
import app.albums.SongSearchFragment;
import app.items.Song;

/** The dashboard's tabs, the home rows and the searches. */
public class DashboardSearchTest extends AppTestBase {

    /** Scrolls the list from its top to its end, as a finger would, until it holds n rows (pages load on scroll). */
    static void scrollUntil(RecyclerView list, int n) {
        // The condition takes one more scroll step each time it is checked. Because the count is
        // compared with ==, a list that holds more than n rows never satisfies the condition.
        waitUntil(() -> {
            scrollStep(list);
            return list.getAdapter().getItemCount() == n;
        });
    }

    static void scrollStep(RecyclerView list) {
        // A RecyclerView that has not been measured and laid out has no children to scroll, so
        // each step first sizes it to 720 by 300 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 300);
        // Jumping back to the top and laying out again before the big scroll makes every step a
        // full sweep from the first row to the last. Scroll listeners therefore see movement even
        // when the list already sits at its end.
        list.scrollToPosition(0);
        list.layout(0, 0, 720, 300);
        // 100000 pixels is far past the height of any list here, so the scroll stops at the last
        // row.
        list.scrollBy(0, 100000);
    }

    private static Intent nextActivity() {
        // Robolectric records the activities started from the application, and this call removes
        // and returns the oldest one not yet read. Each call therefore consumes one intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * As the first test shows, index 0 is home, 1 is recent, 2 is categories and 3 is latest.
     */
    private void tab(int index) {
        ((SpaceNavigationView) activity.findViewById(R.id.space)).changeCurrentItem(index);
        idle();
    }

    private void submit(String query) {
        // The search box is the action view of the toolbar's search item. Un-iconifying it before
        // setQuery with submit true behaves as a user who opens it, types and presses search.
        SearchView searchView = (SearchView) activity.toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * After the tap, runService lets the player service act on the play request, so the player
     * state can be read.
     */
    private void playTrending(int position) {
        tapRow(list(R.id.rv_home_songs), position);
        runService();
    }

    @Test
    public void tabsAndCentreButtonOpenTheirScreens() {
        startApp();
        tab(1);
        assertTrue(top() instanceof RecentFragment);
        assertEquals("Recently played", activity.getSupportActionBar().getTitle());
        tab(2);
        // The categories list fills in the background, so the test waits for its four rows before
        // checking which fragment is on top.
        waitUntil(() -> list(R.id.rv_cat).getAdapter().getItemCount() == 4);
        assertTrue(top() instanceof CategoriesFragment);
        tab(3);
        waitUntil(() -> list(R.id.rv_latest).getAdapter().getItemCount() == 10);
        assertTrue(top() instanceof LatestFragment);
        assertEquals("Latest", activity.getSupportActionBar().getTitle());
        tab(0);
        waitUntil(() -> list(R.id.rv_home_songs).getAdapter() != null);
        assertTrue(top() instanceof HomeFragment);
        SpaceNavigationView nav = activity.findViewById(R.id.space);
        // The centre button is found as any direct child of the navigation view that is a Button.
        // Clicking it must start OfflineMusicActivity.
        for (int i = 0; i < nav.getChildCount(); i++) {
            if (nav.getChildAt(i) instanceof Button) nav.getChildAt(i).performClick();
        }
        assertEquals(OfflineMusicActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void homeRowsOpenAlbumArtistAndBannerSongs() {
        startApp();
        // Position 2 is the third album in the row, so the started screen gets type "Albums" and
        // id "3".
        tapRow(list(R.id.rv_home_albums), 2);
        Intent album = nextActivity();
        assertEquals("Albums", album.getStringExtra("type"));
        assertEquals("3", album.getStringExtra("id"));
        ViewPager banners = view(R.id.viewPager_home);
        assertEquals(3, banners.getAdapter().getCount());
        banners.getChildAt(0).performClick();
        assertEquals("Featured", nextActivity().getStringExtra("type"));
        // An artist row opens ArtistAlbumsFragment inside this activity, not a new activity, so
        // pressing back must return to HomeFragment.
        tapRow(list(R.id.rv_home_artist), 1);
        assertTrue(top() instanceof ArtistAlbumsFragment);
        waitUntil(() -> list(R.id.rv_albums).getAdapter().getItemCount() == 1);
        assertEquals("The Cobalt Ferns", text(R.id.tv_artist));
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof HomeFragment);
    }

    @Test
    public void recentRowShowsFromThreeSongsAndPlaysTheTappedOne() {
        // Recent songs are written straight into the downloads database, with audio URLs on the
        // local test server. With only two songs present at start, the recent row must stay GONE.
        DownloadsDatabase database = new DownloadsDatabase(RuntimeEnvironment.getApplication());
        String url = "http://127.0.0.1:" + server.port() + "/audio/";
        database.addRecentSong(new Song("1", "Blue Hour", "Orla Venn", "Morning Tide", url + "1.wav", "3:12"));
        database.addRecentSong(new Song("2", "Salt and Light", "Orla Venn", "Morning Tide", url + "2.wav", "2:58"));
        startApp();
        assertEquals(View.GONE, view(R.id.ll_recent).getVisibility());
        // The third song is added after start. Switching to tab 1 and back makes the home screen
        // read the database again, and the row then shows three songs.
        database.addRecentSong(new Song("3", "Harbour Lights", "Orla Venn", "Morning Tide", url + "3.wav", "4:01"));
        tab(1);
        tab(0);
        waitUntil(() -> list(R.id.rv_home_recent).getAdapter().getItemCount() == 3);
        assertEquals(View.VISIBLE, view(R.id.ll_recent).getVisibility());
        // The test expects row 1 to be the second song, so the player must be on 2.wav and the
        // queue category must be "recent".
        tapRow(list(R.id.rv_home_recent), 1);
        runService();
        assertEquals("recent", AppState.currentQueueCategory);
        assertEquals(url + "2.wav", PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());
    }

    @Test
    public void allLinksOpenTheFullLists() {
        startApp();
        // Each link puts its full list on top, and back returns to home before the next link is
        // tried.
        view(R.id.tv_home_artist_all).performClick();
        idle();
        assertTrue(top() instanceof ArtistsFragment);
        activity.onBackPressed();
        idle();
        view(R.id.tv_home_albums_all).performClick();
        idle();
        assertTrue(top() instanceof AlbumsFragment);
        activity.onBackPressed();
        idle();
        view(R.id.tv_home_songs_all).performClick();
        idle();
        assertTrue(top() instanceof AllSongsFragment);
        activity.onBackPressed();
        idle();
        view(R.id.tv_home_recent_all).performClick();
        idle();
        assertTrue(top() instanceof RecentFragment);
    }

    @Test
    public void homeSearchShowsCountsAndSeeAllPagesTheSongs() {
        startApp();
        // For the query "e" the summary shows the totals of the first result set. The full song
        // list reaches its 28 rows only by scrolling through further pages.
        submit("e");
        assertTrue(top() instanceof SearchFragment);
        waitUntil(() -> list(R.id.rv_search_songs).getAdapter() != null);
        assertEquals("(10)", text(R.id.tv_search_songs_tot));
        assertEquals("(5)", text(R.id.tv_search_artist_tot));
        assertEquals("(6)", text(R.id.tv_search_albums_tot));
        tapRow(list(R.id.rv_search_albums), 1);
        assertEquals("Glass Rivers", nextActivity().getStringExtra("name"));
        view(R.id.tv_search_songs_all).performClick();
        idle();
        assertTrue(top() instanceof SongSearchFragment);
        scrollUntil(list(R.id.rv_song_by_cat), 28);
        activity.onBackPressed();
        idle();
        assertTrue(top() instanceof SearchFragment);
        // A second query on the same SearchFragment must update the counts in place. With a single
        // song match, the artist section is hidden.
        submit("glass");
        waitUntil(() -> text(R.id.tv_search_songs_tot).equals("(1)"));
        assertEquals(View.GONE, view(R.id.ll_search_artist).getVisibility());
    }

    @Test
    public void trendingTapAfterASearchPlayPlaysTheTrendingSong() {
        startApp();
        // The first trending tap fills the queue from the trending list. The search tap then
        // replaces it with search results.
        playTrending(0);
        submit("e");
        waitUntil(() -> list(R.id.rv_search_songs).getAdapter() != null);
        tapRow(list(R.id.rv_search_songs), 3);
        runService();
        activity.onBackPressed();
        idle();
        playTrending(1);
        // Both checks must hold together: the current queue item is the trending song, and the
        // player's URI is entry 1 of the queue. A queue left over from the search tap would fail
        // them.
        assertEquals("Low Tide Waltz", AppState.playQueue.get(AppState.playPos).getTitle());
        assertEquals(AppState.playQueue.get(1).getUrl(), PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());
    }

    @Test
    public void newSongQueryReplacesTheResultsAndPagesAgain() throws InterruptedException {
        startApp();
        submit("e");
        waitUntil(() -> list(R.id.rv_search_songs).getAdapter() != null);
        view(R.id.tv_search_songs_all).performClick();
        idle();
        RecyclerView songs = list(R.id.rv_song_by_cat);
        scrollUntil(songs, 28);
        // the user stays at the end while the empty last page comes in
        for (int i = 0; i < 50; i++) {
            // Each pass scrolls, drains the main looper and sleeps 20 ms so the background answer
            // for the empty page can arrive. Fifty passes give it about a second.
            scrollStep(songs);
            idle();
            Thread.sleep(20);
        }
        submit("o");
        // `songs` is the same RecyclerView as before, so the fragment must reset this list to the
        // first page of the new query and then page it again up to 22.
        waitUntil(() -> songs.getAdapter().getItemCount() == 10);
        scrollUntil(songs, 22);
    }

    @Test
    public void newAlbumQueryAfterTheLastPageDropsItsLoadingRow() {
        startApp();
        submit("e");
        waitUntil(() -> list(R.id.rv_search_albums).getAdapter() != null);
        // The album section title, not an "all" link, opens AlbumSearchFragment.
        view(R.id.tv_search_albums).performClick();
        idle();
        assertTrue(top() instanceof AlbumSearchFragment);
        RecyclerView albums = list(R.id.rv_albums);
        // six albums and the loading row, until the empty second page
        scrollUntil(albums, 6);
        submit("o");
        // For "o" the list first holds three rows, two albums and the loading row. After the empty
        // page arrives it must drop to two, and tapping row 1 must open that album.
        waitUntil(() -> albums.getAdapter().getItemCount() == 3);
        scrollUntil(albums, 2);
        tapRow(albums, 1);
        assertEquals("Northern Roads", nextActivity().getStringExtra("name"));
    }

    /** Submits a query and, before its answer, another one: only the second one's results show. */
    private void submitTwiceThenShows(String first, String second, Callable<Boolean> results) throws Exception {
        // Both queries are submitted with no idle between them, so both requests are pending
        // before either answer is handled.
        SearchView searchView = (SearchView) activity.toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        searchView.setIconified(false);
        searchView.setQuery(first, true);
        searchView.setQuery(second, true);
        waitUntil(results);
        // After settle, the results are checked a second time, so a late answer to the first query
        // that overwrote the second one's results would fail the test.
        settle();
        assertTrue(results.call());
    }

    /**
     * The count uses >= because the album list may still hold its loading row, giving 7 rows
     * rather than 6.
     */
    private void openAll(int link, int count, int list) {
        view(link).performClick();
        idle();
        waitUntil(() -> list(list).getAdapter().getItemCount() >= count);
    }

    @Test
    public void aQueryReplacedBeforeItsAnswerShowsOnlyTheNewResults() throws Exception {
        startApp();
        submit("e");
        waitUntil(() -> list(R.id.rv_search_songs).getAdapter() != null);
        submitTwiceThenShows("o", "e", () -> text(R.id.tv_search_artist_tot).equals("(5)") && text(R.id.tv_search_albums_tot).equals("(6)"));
        openAll(R.id.tv_search_songs_all, 10, R.id.rv_song_by_cat);
        submitTwiceThenShows("o", "e", () -> list(R.id.rv_song_by_cat).getAdapter().getItemCount() == 10);
        activity.onBackPressed();
        openAll(R.id.tv_search_artist, 5, R.id.rv_cat);
        submitTwiceThenShows("o", "e", () -> list(R.id.rv_cat).getAdapter().getItemCount() == 5);
        activity.onBackPressed();
        // six albums, and the loading row until the empty page 2
        openAll(R.id.tv_search_albums, 6, R.id.rv_albums);
        // Six rows, or seven with the loading row, are both the result for "e".
        submitTwiceThenShows("o", "e", () -> {
            int rows = list(R.id.rv_albums).getAdapter().getItemCount();
            return rows == 6 || rows == 7;
        });
    }
}
