/*
 * Robolectric tests for DownloadsDatabase and for the list adapters built on RowAdapter. The
 * database is checked for recent songs, downloads and playlists. The adapters are checked by
 * building and binding rows by hand, without a RecyclerView. One shared SongClickListener records
 * the position of each row click and counts dismiss calls, so the tests can check which positions
 * were reported and whether a deletion told the screen.
 */
package com.braverel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import app.adapters.LatestSongAdapter;
import app.adapters.PlaylistAdapter;
import app.adapters.RowAdapter;
import app.interfaces.SongClickListener;
import app.items.Playlist;
import app.items.Song;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DownloadsDatabase database = new DownloadsDatabase(context);
    /**
     * Row click positions in the order the clicks happened.
     */
    private final ArrayList<Integer> clicks = new ArrayList<>();
    private int dismissed = 0;
    private final SongClickListener listener = new SongClickListener() {
        @Override
        public void onSongClick(int position) {
            clicks.add(position);
        }

        @Override
        public void onDismiss() {
            dismissed++;
        }
    };

    private static Song song(String id, String title) {
        // Every test song has the same artist, album and duration; only the id, the title and the
        // id-based URL differ.
        return new Song(id, title, "Artist", "Album", "http://127.0.0.1/audio/" + id + ".wav", "3:00");
    }

    private static String ids(ArrayList<Song> songs) {
        // Joins the ids with single spaces; the trim drops the trailing one, and an empty list
        // gives "".
        StringBuilder ids = new StringBuilder();
        for (Song song : songs) {
            ids.append(song.getId()).append(' ');
        }
        return ids.toString().trim();
    }

    // binds the row as the list would and returns it
    private static <T> RowAdapter.Holder row(RowAdapter<T> adapter, int position) {
        // The FrameLayout only serves as the parent for inflating, and view type 0 is used for
        // every row.
        RowAdapter.Holder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    // the filter works on a thread of its own and publishes on the main looper
    private static void filter(RowAdapter<?> adapter, String text, int expectedCount) throws InterruptedException {
        adapter.getFilter().filter(text);
        // Polls up to 200 rounds of about 10 ms, and the assert below fails if the count never
        // matches.
        for (int i = 0; i < 200 && adapter.getItemCount() != expectedCount; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expectedCount, adapter.getItemCount());
    }

    @Test
    public void recentSongsAreNewestFirstWithoutRepeatsAndLimited() {
        database.addRecentSong(song("1", "One"));
        database.addRecentSong(song("2", "Two"));
        database.addRecentSong(song("3", "Three"));
        database.addRecentSong(song("1", "One"));

        // Adding 1, 2, 3 and then 1 again gives "1 3 2": the repeated song moves to the front
        // instead of appearing twice.
        assertEquals("1 3 2", ids(database.getRecentSongs(false, "")));
        // With the arguments true and "2", the same list comes back as "1 3".
        assertEquals("1 3", ids(database.getRecentSongs(true, "2")));
        // downloads are a list of their own
        database.addDownload(song("9", "Nine"));
        assertEquals("9", ids(database.getDownloadedSongs()));
    }

    @Test
    public void playlistsKeepTheirKindAndSongsUntilDeleted() {
        // addPlaylist returns the playlists of the kind it was given, so the first online add
        // returns one entry.
        ArrayList<Playlist> online = database.addPlaylist("Road", true);
        ArrayList<Playlist> device = database.addPlaylist("Home", false);
        database.addPlaylist("Gym", true);
        assertEquals(1, online.size());
        assertEquals("Home", device.get(0).getName());
        // Two online playlists exist after Gym is added, while Home is kept apart as a device
        // playlist.
        assertEquals(2, database.getPlaylists(true).size());

        String id = online.get(0).getId();
        Song local = song("5", "Five");
        local.setPath("/sdcard/five.mp3");
        database.addSongToPlaylist(id, local);
        database.addSongToPlaylist(id, song("6", "Six"));
        database.addSongToPlaylist(device.get(0).getId(), song("7", "Seven"));
        assertEquals("5 6", ids(database.getPlaylistSongs(id)));
        // A song's local path is stored along with it in the playlist.
        assertEquals("/sdcard/five.mp3", database.getPlaylistSongs(id).get(0).getPath());
        assertEquals("5 6", ids(database.getPlaylists(true).get(0).getSongs()));

        database.deletePlaylist(id);
        // Deleting Road leaves Gym as the only online playlist, and removes Road's songs but not
        // those of the device playlist.
        assertEquals("Gym", database.getPlaylists(true).get(0).getName());
        assertEquals(1, database.getPlaylists(true).size());
        assertTrue(database.getPlaylistSongs(id).isEmpty());
        assertEquals("7", ids(database.getPlaylistSongs(device.get(0).getId())));
    }

    @Test
    public void songFilterMatchesTitlesAndTapsReportTheOriginalPosition() throws InterruptedException {
        ArrayList<Song> songs = new ArrayList<>(Arrays.asList(song("1", "Blue Hour"), song("2", "Salt and Light"), song("3", "True BLUE")));
        LatestSongAdapter adapter = new LatestSongAdapter(context, songs, listener, "online");

        // The match ignores case, so "blue" keeps "Blue Hour" and "True BLUE".
        filter(adapter, "blue", 2);
        assertEquals("True BLUE", adapter.getItem(1).getTitle());
        row(adapter, 1).itemView.performClick();
        // Row 1 of the filtered list is reported as 2, its position in the full list.
        assertEquals(Arrays.asList(2), clicks);

        filter(adapter, "", 3);
        // With the filter cleared, positions match the full list again, so row 1 reports 1.
        row(adapter, 1).itemView.performClick();
        assertEquals(Arrays.asList(2, 1), clicks);
    }

    @Test
    public void deletingAPlaylistRemovesItsRowAndTellsTheScreen() {
        database.addPlaylist("Road", true);
        // The returned list holds both Road and Gym, and it is handed to the adapter as is.
        ArrayList<Playlist> playlists = database.addPlaylist("Gym", true);
        PlaylistAdapter adapter = new PlaylistAdapter(context, playlists, listener, true);

        // Pressing row 0's action deletes Road.
        row(adapter, 0).action.performClick();

        assertEquals(1, dismissed);
        assertEquals(1, adapter.getItemCount());
        // The row is removed from the same list the adapter was given, so Gym is now first, and
        // the dismiss callback runs once.
        assertEquals("Gym", playlists.get(0).getName());
        assertEquals(1, database.getPlaylists(true).size());
    }
}
