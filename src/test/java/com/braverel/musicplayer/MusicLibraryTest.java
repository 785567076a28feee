/*
 * Tests the offline music library against a SQLite content provider registered under the authority
 * "media". The provider is filled with two albums, two artists and three songs whose _data paths
 * the player is expected to play. Tests create the provider with mediaStore and then open the
 * library from the drawer, switching between its album, artist and playlist tabs. They check that
 * grid taps open the right songs screen, that filtering and empty tables behave, and that remade
 * grids still show their data.
 */
package com.braverel.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.albums.AlbumsFragment2;
import app.albums.ArtistsFragment2;

/** The music library, on a media store of the test's own. */
public class MusicLibraryTest extends AppTestBase {

    /** The device's media store (authority "media"): its songs, albums and artists tables. */
    public static class MediaStoreProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database. Each test calls mediaStore and so gets
            // freshly filled tables.
            db = SQLiteDatabase.create(null);
            // The columns follow the MediaStore audio names the library reads. _data holds the
            // file path the player is given, and is_music marks every row as music.
            db.execSQL("CREATE TABLE media (_id INTEGER, title TEXT, artist TEXT, album TEXT, album_id INTEGER,"
                    + " artist_id INTEGER, duration TEXT, _data TEXT, is_music INTEGER)");
            db.execSQL("INSERT INTO media VALUES (1, 'Blue Hour', 'Ada', 'Dusk', 10, 20, '1000', '/sdcard/Music/blue.mp3', 1),"
                    + " (2, 'Amber', 'Ada', 'Dusk', 10, 20, '2000', '/sdcard/Music/amber.mp3', 1),"
                    + " (3, 'Cold Sea', 'Bo', 'Tide', 11, 21, '3000', '/sdcard/Music/sea.mp3', 1)");
            db.execSQL("CREATE TABLE albums (_id INTEGER, album TEXT, artist TEXT, album_art TEXT, numsongs INTEGER)");
            db.execSQL("INSERT INTO albums VALUES (10, 'Dusk', 'Ada', NULL, 2), (11, 'Tide', 'Bo', NULL, 1)");
            db.execSQL("CREATE TABLE artists (_id INTEGER, artist TEXT)");
            db.execSQL("INSERT INTO artists VALUES (20, 'Ada'), (21, 'Bo')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The table is chosen by the URI's last path segment. For example, a URI ending in
            // "/audio/albums" reads the albums table. No grouping is applied.
            return db.query(uri.getLastPathSegment(), columns, selection, args, null, null, order);
        }

        /**
         * The library is only read here: no type is given and writes change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static MediaStoreProvider mediaStore() {
        // Creating the provider with the authority "media" routes the content resolver's queries
        // for that authority to this instance.
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
    }

    private OfflineMusicActivity openLibrary() {
        startApp();
        pick(R.id.nav_music_library);
        return next(OfflineMusicActivity.class);
    }

    private static void showTab(Activity library, int tab) {
        ((TabLayout) library.findViewById(R.id.tab_offline)).getTabAt(tab).select();
        idle();
    }

    private static RecyclerView grid(Activity library, int id) {
        RecyclerView grid = library.findViewById(id);
        waitUntil(() -> grid.getAdapter() != null);
        return grid;
    }

    @Test
    public void libraryTabsOpenDeviceSongsAndADevicePlaylist() {
        mediaStore();
        OfflineMusicActivity library = openLibrary();
        RecyclerView albums = grid(library, R.id.rv_albums);
        // Dusk and Tide give two album rows, and row 0 is expected to be Dusk. In Dusk's song
        // list, row 1 is expected to be Blue Hour and row 0 Amber.
        assertEquals(2, albums.getAdapter().getItemCount());
        tapRow(albums, 0);
        SongByOfflineActivity dusk = next(SongByOfflineActivity.class);
        assertEquals("Dusk", dusk.getSupportActionBar().getTitle());
        RecyclerView songs = dusk.findViewById(R.id.rv_song_by_cat);
        tapRow(songs, 1);
        runService();
        assertEquals("/sdcard/Music/blue.mp3", PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());

        showTab(library, 1);
        // Artist row 1 is expected to be Bo, who has one song.
        tapRow(grid(library, R.id.rv_cat), 1);
        SongByOfflineActivity bo = next(SongByOfflineActivity.class);
        assertEquals("Bo", bo.getSupportActionBar().getTitle());
        assertEquals(1, ((RecyclerView) bo.findViewById(R.id.rv_song_by_cat)).getAdapter().getItemCount());

        showTab(library, 2);
        // A playlist named "Road" is created through the add dialog on the playlist tab.
        library.findViewById(R.id.button_add_myplaylist).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.et_dialog_addplay)).setText("Road");
        add.findViewById(R.id.button_addplay_add).performClick();
        // "Amber" of the album's songs goes into it
        songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_row_action).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        tapRow(grid(library, R.id.rv_myplaylist), 0);
        SongByOFFPlaylistActivity road = next(SongByOFFPlaylistActivity.class);
        assertEquals("Road", road.getSupportActionBar().getTitle());
        RecyclerView roadSongs = road.findViewById(R.id.rv_song_by_cat);
        assertEquals(1, roadSongs.getAdapter().getItemCount());
        tapRow(roadSongs, 0);
        runService();
        assertEquals("/sdcard/Music/amber.mp3", PlayerService.player.getCurrentMediaItem().playbackProperties.uri.toString());
    }

    @Test
    public void aFilteredAlbumGridOpensTheAlbumTapped() {
        mediaStore();
        OfflineMusicActivity library = openLibrary();
        RecyclerView albums = grid(library, R.id.rv_albums);
        // "tid" matches only Tide. Tapping row 0 of the filtered grid must open Tide, not Dusk,
        // which is row 0 of the unfiltered grid.
        DownloadsTest.search(library, "tid", false);
        waitUntil(() -> albums.getAdapter().getItemCount() == 1);
        tapRow(albums, 0);
        assertEquals("Tide", next(SongByOfflineActivity.class).getSupportActionBar().getTitle());
    }

    @Test
    public void anEmptyMediaStoreShowsEachTabsEmptyState() {
        MediaStoreProvider store = mediaStore();
        // The rows are deleted through the provider's own database after it is created and before
        // the library opens.
        for (String table : new String[]{"media", "albums", "artists"}) {
            store.db.execSQL("DELETE FROM " + table);
        }
        OfflineMusicActivity library = openLibrary();
        int[] lists = {R.id.rv_albums, R.id.rv_cat, R.id.rv_myplaylist};
        int[] messages = {R.string.err_no_albums_found, R.string.err_no_artist_found, R.string.err_no_playlist_found};
        for (int tab = 0; tab < 3; tab++) {
            showTab(library, tab);
            RecyclerView grid = grid(library, lists[tab]);
            assertEquals(0, grid.getAdapter().getItemCount());
            // Each tab has its own empty-message view with the same id, so it is looked up under
            // the grid's parent.
            TextView message = ((android.view.View) grid.getParent()).findViewById(R.id.tv_empty_msg);
            assertEquals(library.getString(messages[tab]), message.getText().toString());
        }
    }

    @Test
    public void gridsMadeAgainShowTheAlbumsAndArtists() {
        mediaStore();
        OfflineMusicActivity library = openLibrary();
        grid(library, R.id.rv_albums);
        showTab(library, 1);
        grid(library, R.id.rv_cat);
        // ListScreensTest.remakeView is applied to the album and artist fragments. The grids found
        // afterwards must still hold two rows each.
        for (Fragment tab : library.getSupportFragmentManager().getFragments()) {
            if (tab instanceof AlbumsFragment2 || tab instanceof ArtistsFragment2) ListScreensTest.remakeView(tab);
        }
        assertEquals(2, grid(library, R.id.rv_albums).getAdapter().getItemCount());
        assertEquals(2, grid(library, R.id.rv_cat).getAdapter().getItemCount());
    }
}
