package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.utils.AppState;
import com.braverel.utils.DownloadsDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.adapters.RowAdapter;
import app.albums.AlbumSearchFragment;
import app.items.Song;

/**
 * The list screens: the server grids; latest, all songs, favourites and recently played; my playlists.
 */
public class ListScreensTest extends AppTestBase {

    /** Taps a tab of the dashboard's bottom bar. */
    private void tab(String name) {
        // Every child whose text equals the name is clicked; if no tab has that name, nothing
        // happens.
        ViewGroup bar = activity.findViewById(R.id.space);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(name)) v.performClick();
        }
        idle();
    }

    /** Scrolls the list to its last row, as a finger would; the list then asks for its next page. */
    private static boolean scrolledToEnd(RecyclerView list) {
        // With an empty adapter this asks for position -1.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Robolectric does not lay views out on its own, so a fixed 720×1280 measure and layout is
        // needed. That layout makes the list bind the last rows and its scroll listener ask for
        // the next page.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // Always true, so it can lead an && inside waitUntil and scroll again on every poll until
        // the condition holds.
        return true;
    }

    /** The titles (names) of the rows the list shows. */
    private static String rows(RecyclerView list) {
        RowAdapter<?> adapter = (RowAdapter<?>) list.getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The loading row at the end of a page shows as "…", so a list that may still grow can
            // be told from one that has ended.
            Object item = adapter.isFooter(i) ? "…" : adapter.getItem(i);
            // Songs show their title; any other item shows what nameOf gives.
            b.append(i > 0 ? ", " : "").append(item instanceof Song ? ((Song) item).getTitle() : nameOf(item));
        }
        return b.toString();
    }

    private static String nameOf(Object item) {
        try {
            // Items without a getName method, or whose call throws, show their toString instead.
            return (String) item.getClass().getMethod("getName").invoke(item);
        } catch (Exception e) {
            return String.valueOf(item);
        }
    }

    /** Starts the screen MainActivity asked for and waits for its song list. */
    private <T extends Activity> T startedScreen(Class<T> type) {
        T screen = next(type);
        // The screen loads its songs after it starts, so the list has no adapter until they
        // arrive.
        waitUntil(() -> ((RecyclerView) screen.findViewById(R.id.rv_song_by_cat)).getAdapter() != null);
        return screen;
    }

    private static RecyclerView songsOf(Activity screen) {
        return screen.findViewById(R.id.rv_song_by_cat);
    }

    private void filter(String text) {
        SearchView search = (SearchView) activity.toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // The search view must be open for the query to apply; the query is typed but not
        // submitted, so it only filters.
        search.setIconified(false);
        search.setQuery(text, false);
        idle();
    }

    private void assertPlaying(String songId, String queue) {
        // The service must run before the player holds the queue the tap set up.
        runService();
        assertEquals(songId, AppState.playQueue.get(AppState.playPos).getId());
        assertEquals(queue, AppState.currentQueueCategory);
        assertTrue(PlayerService.player.getPlayWhenReady());
        // The player must be on the very song the queue points at, not just any song of the queue.
        assertEquals(AppState.playQueue.get(AppState.playPos).getUrl(),
                PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());
    }

    // ---- categories, albums, artists, server playlists ----

    @Test
    public void categoriesTabOpensTheTappedCategorysSongs() {
        startApp();
        tab("Categories");
        waitUntil(() -> list(R.id.rv_cat).getAdapter() != null);
        assertEquals("Pop, Rock, Jazz, Ambient", rows(list(R.id.rv_cat)));
        // Row 1 of the categories is "Rock".
        tapRow(list(R.id.rv_cat), 1);
        SongByCatActivity songs = startedScreen(SongByCatActivity.class);
        assertEquals("Rock", songs.getSupportActionBar().getTitle());
        assertEquals("Stone Bridge, Paper Skyline, Concrete Bloom, Static Hearts, Neon Lanes, Rooftop Rain, "
                + "Last Train Home, Northern Road, Pine and Gravel, Open Highway", rows(songsOf(songs)));
    }

    @Test
    public void artistOpensItsAlbumsAndAllItsSongs() {
        startApp();
        pick(R.id.nav_artist);
        waitUntil(() -> list(R.id.rv_cat).getAdapter() != null);
        assertEquals("Orla Venn, The Cobalt Ferns, Jarek Holm, Silver Moth Ensemble, Lune Arcadia", rows(list(R.id.rv_cat)));
        tapRow(list(R.id.rv_cat), 0);
        waitUntil(() -> list(R.id.rv_albums).getAdapter() != null);
        assertEquals("Orla Venn", ((TextView) view(R.id.tv_artist)).getText().toString());
        waitUntil(() -> scrolledToEnd(list(R.id.rv_albums)) && rows(list(R.id.rv_albums)).equals("Morning Tide, Glass Rivers"));
        tapRow(list(R.id.rv_albums), 1);
        assertEquals("Glass Rivers", startedScreen(SongByCatActivity.class).getSupportActionBar().getTitle());
        view(R.id.ll_artist_all_songs).performClick();
        SongByCatActivity all = startedScreen(SongByCatActivity.class);
        assertEquals("Orla Venn", all.getSupportActionBar().getTitle());
        // the artist's songs over both albums, a page of ten, the rest on scroll
        assertTrue(rows(songsOf(all)).startsWith("Blue Hour, Salt and Light"));
        // 12 rows: a first page of 10, then 2 on scroll.
        waitUntil(() -> scrolledToEnd(songsOf(all)) && songsOf(all).getAdapter().getItemCount() == 12);
    }

    @Test
    public void gridsOpenedOneAfterAnotherShowOnlyTheLastAndBackReturnsToTheArtists() {
        startApp();
        pick(R.id.nav_albums);
        pick(R.id.nav_artist);
        waitUntil(() -> list(R.id.rv_cat).getAdapter() != null);
        // Opening a grid hides the dashboard rather than showing it beside the grid.
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("Dashboard").isVisible());
        tapRow(list(R.id.rv_cat), 0);
        waitUntil(() -> list(R.id.rv_albums).getAdapter() != null);
        // Opening the artist's albums hides the artists grid; back shows it again with its title.
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("Artists").isVisible());
        activity.onBackPressed();
        idle();
        assertEquals("Artists", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Artists").isVisible());
    }

    @Test
    public void backFromAnArtistOpenedByHomesLinkTitlesEachScreenReturnedTo() {
        startApp();
        view(R.id.tv_home_artist_all).performClick();
        waitUntil(() -> list(R.id.rv_cat).getAdapter() != null);
        tapRow(list(R.id.rv_cat), 1);
        assertEquals("Albums", activity.getSupportActionBar().getTitle());
        // the hidden dashboard and its Home tab stay under the artists
        activity.onBackPressed();
        idle();
        assertEquals("Artists", activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        idle();
        assertEquals("Home", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void albumGridPagesOnScrollUntilAnEmptyPage() {
        startApp();
        pick(R.id.nav_albums);
        waitUntil(() -> list(R.id.rv_albums).getAdapter() != null);
        // the first page ends in a loading row while more may come; page 2 is empty: the row goes, the albums stay
        waitUntil(() -> scrolledToEnd(list(R.id.rv_albums)) && list(R.id.rv_albums).getAdapter().getItemCount() == 6);
        assertEquals("Morning Tide, Glass Rivers, Paper Skylines, Northern Roads, Night Garden, Amber Signals",
                rows(list(R.id.rv_albums)));
        assertEquals(View.VISIBLE, list(R.id.rv_albums).getVisibility());
        tapRow(list(R.id.rv_albums), 4);
        assertEquals("Night Garden", startedScreen(SongByCatActivity.class).getSupportActionBar().getTitle());
    }

    @Test
    public void filteredGridOpensTheTappedMatch() {
        startApp();
        pick(R.id.nav_playlist);
        waitUntil(() -> list(R.id.rv_albums).getAdapter() != null);
        waitUntil(() -> scrolledToEnd(list(R.id.rv_albums)) && rows(list(R.id.rv_albums)).equals("Morning Mix, Focus, Road Trip"));
        // Upper case still matches "Road Trip", so the filter ignores case.
        filter("TRIP");
        assertEquals("Road Trip", rows(list(R.id.rv_albums)));
        tapRow(list(R.id.rv_albums), 0);
        SongByServerPlaylistActivity songs = startedScreen(SongByServerPlaylistActivity.class);
        assertEquals("Road Trip", songs.getSupportActionBar().getTitle());
        assertEquals("Northern Road, Open Highway, Miles to Go, Neon Lanes, Last Train Home, Stone Bridge, "
                + "Concrete Bloom, Static Hearts", rows(songsOf(songs)));
    }

    @Test
    public void gridOfflineShowsTheNoInternetLayoutAndRetryLoads() {
        startApp();
        // The network is off before the grid asks, so its first load fails into the empty layout.
        setNetwork(false);
        pick(R.id.nav_albums);
        assertEquals(View.GONE, list(R.id.rv_albums).getVisibility());
        assertEquals("No internet connection", ((TextView) view(R.id.tv_empty_msg)).getText().toString());
        setNetwork(true);
        view(R.id.btn_empty_try).performClick();
        waitUntil(() -> list(R.id.rv_albums).getAdapter() != null);
        assertEquals(View.VISIBLE, list(R.id.rv_albums).getVisibility());
        assertEquals(View.GONE, view(R.id.fl_empty).getVisibility());
    }

    @Test
    public void albumGridSearchOpensTheTypedQuerysAlbums() {
        startApp();
        pick(R.id.nav_albums);
        waitUntil(() -> list(R.id.rv_albums).getAdapter() != null);
        DownloadsTest.search(activity, "rivers", true);
        waitUntil(() -> top() instanceof AlbumSearchFragment && rows(list(R.id.rv_albums)).startsWith("Glass Rivers"));
    }

    /** Once its loads are done, takes the fragment's view down and makes it again, the fragment kept, as a fragment manager may. */
    static void remakeView(Fragment fragment) {
        // Loads are let finish first, so none lands while the view is gone.
        settle();
        // Detach and attach with commitNow destroy the view and build it again at once, keeping
        // the fragment instance.
        fragment.getParentFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getParentFragmentManager().beginTransaction().attach(fragment).commitNow();
        idle();
    }

    @Test
    public void aListMadeAgainStartsFromItsFirstPage() {
        logIn("1", "Anna Reed", "anna@example.com");
        startApp();
        pick(R.id.nav_playlist);
        // Both before and after the view is made again, the list must end at the same rows, with
        // no page doubled or skipped.
        waitUntil(() -> scrolledToEnd(list(R.id.rv_albums)) && rows(list(R.id.rv_albums)).equals("Morning Mix, Focus, Road Trip"));
        remakeView(top());
        waitUntil(() -> scrolledToEnd(list(R.id.rv_albums)) && rows(list(R.id.rv_albums)).equals("Morning Mix, Focus, Road Trip"));
        pick(R.id.nav_favourite);
        waitUntil(() -> scrolledToEnd(list(R.id.rv_latest)) && list(R.id.rv_latest).getAdapter().getItemCount() == 14);
        remakeView(top());
        waitUntil(() -> scrolledToEnd(list(R.id.rv_latest)) && list(R.id.rv_latest).getAdapter().getItemCount() == 14);
    }

    // ---- latest, all songs, favourites, recently played ----

    /** Scrolls to the end offline; once online, scrolling again loads the page. */
    private void pagesAfterAnOfflineScroll(int total) {
        RecyclerView songs = list(R.id.rv_latest);
        // Wait for the first page of 10 before going offline.
        waitUntil(() -> songs.getAdapter().getItemCount() == 10);
        setNetwork(false);
        // This scroll asks for the next page while offline; that load must fail without marking
        // the list as ended.
        DashboardSearchTest.scrollStep(songs);
        // The failed load is let finish before the network comes back.
        settle();
        setNetwork(true);
        DashboardSearchTest.scrollUntil(songs, total);
    }

    @Test
    public void aPageAskedForOfflineLoadsWhenScrolledAgainOnline() {
        logIn("1", "Anna Reed", "anna@example.com");
        startApp();
        tab("Latest");
        pagesAfterAnOfflineScroll(20);
        pick(R.id.nav_favourite);
        pagesAfterAnOfflineScroll(14);
    }

    @Test
    public void latestTabListsTheNewestSongsAndPlaysTheTappedOne() {
        startApp();
        tab("Latest");
        waitUntil(() -> list(R.id.rv_latest).getAdapter() != null);
        assertTrue(rows(list(R.id.rv_latest)).startsWith("Soft Landing, Sky Archive, Golden Static, Distant Radio"));
        tapRow(list(R.id.rv_latest), 3);
        assertPlaying("33", "lat");
    }

    @Test
    public void allSongsPageToTheLastSongAndThePlayingQueueGrowsWithThem() {
        startApp();
        pick(R.id.nav_allsongs);
        waitUntil(() -> list(R.id.rv_latest).getAdapter() != null);
        assertEquals("All songs", activity.getSupportActionBar().getTitle());
        tapRow(list(R.id.rv_latest), 0);
        // Row 0 of all songs is song "36".
        assertPlaying("36", "lat");
        // 36 songs: pages of 10, 10, 10, 6, then an empty page
        waitUntil(() -> scrolledToEnd(list(R.id.rv_latest)) && list(R.id.rv_latest).getAdapter().getItemCount() == 36);
        assertTrue(rows(list(R.id.rv_latest)).endsWith("Frozen Lake, Pine and Gravel, Northern Road"));
        // Each page loaded while playing is also added to the playing queue: 36 songs in all.
        assertEquals(36, AppState.playQueue.size());
    }

    @Test
    public void favouritesAreTheLoggedInUsersAllPages() {
        logIn("1", "Anna Reed", "anna@example.com");
        startApp();
        pick(R.id.nav_favourite);
        waitUntil(() -> list(R.id.rv_latest).getAdapter() != null);
        assertEquals("Favourites", activity.getSupportActionBar().getTitle());
        assertTrue(rows(list(R.id.rv_latest)).startsWith("Blue Hour, Harbour Lights, Low Tide Waltz"));
        waitUntil(() -> scrolledToEnd(list(R.id.rv_latest)) && list(R.id.rv_latest).getAdapter().getItemCount() == 14);
        assertTrue(rows(list(R.id.rv_latest)).endsWith("Frozen Lake, Miles to Go, Night Garden, Velvet Hours"));
    }

    @Test
    public void favouritesOfAnUnknownUserShowTheUnauthorisedDialog() {
        logIn("99", "Nobody", "nobody@example.com");
        // The activity is built here rather than through startApp, so the dialog raised at start
        // is caught and dismissed below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the start's version check already answers "unknown user"
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog atStart = ShadowDialog.getLatestDialog();
        atStart.dismiss();
        pick(R.id.nav_favourite);
        // Dialogs are told apart by identity: the wait ends only when a new dialog appears.
        waitUntil(() -> ShadowDialog.getLatestDialog() != atStart);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Unknown user, please log in again", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Unauthorised access", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // After the unauthorised answer, no adapter is set on the list.
        assertNull(list(R.id.rv_latest).getAdapter());
    }

    @Test
    public void recentlyPlayedListsThePlayedSongFirstAndPlaysFromItself() {
        startApp();
        tab("Latest");
        waitUntil(() -> list(R.id.rv_latest).getAdapter() != null);
        tapRow(list(R.id.rv_latest), 2);
        runService();
        // The title is kept before the tab changes, to check that the played song heads the recent
        // list.
        String playing = AppState.playQueue.get(AppState.playPos).getTitle();
        tab("Recent");
        assertEquals("Recently played", activity.getSupportActionBar().getTitle());
        assertTrue(rows(list(R.id.rv_song_by_cat)).startsWith(playing));
        tapRow(list(R.id.rv_song_by_cat), 0);
        // Playing from the recent list makes "recent" the queue category, with the played song at
        // the head of the queue.
        assertPlaying(AppState.playQueue.get(0).getId(), "recent");
        assertEquals(playing, AppState.playQueue.get(0).getTitle());
    }

    // ---- my playlists ----

    private Dialog addPlaylistDialog() {
        view(R.id.button_add_myplaylist).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void add(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText(name);
        dialog.findViewById(R.id.button_addplay_add).performClick();
        idle();
    }

    private static void rowAction(RecyclerView list, int position) {
        // Lays the list out first, so the scroll to the row can take effect.
        scrolledToEnd(list);
        list.scrollToPosition(position);
        // A second layout binds the row, so its view holder exists for the click.
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_row_action).performClick();
        idle();
    }

    @Test
    public void myPlaylistIsCreatedFilledOpenedAndPlayed() {
        startApp();
        pick(R.id.nav_myplaylist);
        add(addPlaylistDialog(), "Road songs");
        assertEquals("Road songs", rows(list(R.id.rv_myplaylist)));
        // a song's row menu adds it to the playlist
        pick(R.id.nav_allsongs);
        waitUntil(() -> list(R.id.rv_latest).getAdapter() != null);
        rowAction(list(R.id.rv_latest), 2);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The first item of a song's row menu adds the song to a playlist.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        idle();
        // Item 0 is the only playlist, "Road songs".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pick(R.id.nav_myplaylist);
        tapRow(list(R.id.rv_myplaylist), 0);
        SongByMyPlaylistActivity songs = startedScreen(SongByMyPlaylistActivity.class);
        assertEquals("Road songs", songs.getSupportActionBar().getTitle());
        assertEquals("Golden Static", rows(songsOf(songs)));
        tapRow(songsOf(songs), 0);
        assertPlaying("34", "playlist1");
    }

    @Test
    public void emptyNameIsRefusedAndDeletingTheLastPlaylistShowsTheEmptyView() {
        startApp();
        pick(R.id.nav_myplaylist);
        Dialog dialog = addPlaylistDialog();
        // A name of blanks is refused: the dialog stays open and no playlist is added.
        add(dialog, "  ");
        assertTrue(dialog.isShowing());
        assertEquals(0, list(R.id.rv_myplaylist).getAdapter().getItemCount());
        add(dialog, "Evening");
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, list(R.id.rv_myplaylist).getVisibility());
        // On a playlist row, the row action deletes the playlist.
        rowAction(list(R.id.rv_myplaylist), 0);
        // The database is checked too, so the playlist is gone and not only hidden.
        assertTrue(new DownloadsDatabase(activity).getPlaylists(true).isEmpty());
        assertEquals(View.GONE, list(R.id.rv_myplaylist).getVisibility());
        assertEquals("No playlists found", ((TextView) view(R.id.tv_empty_msg)).getText().toString());
    }
}
