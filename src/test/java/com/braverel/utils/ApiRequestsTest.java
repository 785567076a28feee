/*
 * Robolectric tests that run the app's network tasks directly against a MusicServer started once
 * for the whole class. The helpers build a request body, start a task, and let its callback copy
 * what it gets into an Object array. Slot 0 is the status and is written last, so await can poll
 * it as the sign that the callback has finished. await keeps idling the main looper so the task's
 * callback gets to run. The tests check page sizes and contents, search by type, the home lists,
 * the codes for unknown and blocked users, and the answers from a port with nothing listening.
 */
package com.braverel.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;

import app.asynctask.HomeDataTask;
import app.interfaces.HomeDataCallback;
import app.interfaces.SongsCallback;
import app.item.Banner;
import app.items.Album;
import app.items.Song;
import app.models.Artist;
import app.music.asynctask.AlbumSearchTask;
import app.music.interfaces.AlbumSearchListener;
import app.music.listeners.SongSearchListener;
import app.music.tasks.SongSearchTask;
import app.tasks.FetchSongsTask;
import musicserver.MusicServer;
import okhttp3.RequestBody;

/**
 * The tasks against the music server stand-in: pages, searches, the home lists, user codes, a dead server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
    /**
     * Shared by every test of the class, and started and stopped only once.
     */
    private static MusicServer server;

    @BeforeClass
    public static void startServer() {
        server = MusicServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // Reset before each test, because the dead-server test points the URL at a closed port.
        AppState.serverUrl = "http://127.0.0.1:" + server.port() + "/";
    }

    private static RequestBody request(String method, int page, String searchText, String type, String catId, String userId) {
        // Only method, page, search text, type, category id and user id vary; every other argument
        // is an empty string, and the last is null.
        return ApiHelper.buildRequest(method, page, "", "", searchText, type, catId, "", "", "", "", "", "", "", "", userId, "", null);
    }

    /** Runs the main looper until the task's callback has filled result[0]. */
    private static Object[] await(Object[] result) throws InterruptedException {
        // Polls at most 1000 rounds of about 10 ms, so it gives up after roughly ten seconds.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            // Idling the main looper runs any callback that the task has posted there.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no callback", result[0] != null);
        return result;
    }

    private static Object[] songs(RequestBody body) throws InterruptedException {
        // Slots: 0 status, 1 code, 2 message, 3 song list.
        final Object[] result = new Object[4];
        new FetchSongsTask(new SongsCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String status, String code, String message, ArrayList<Song> songs) {
                result[1] = code;
                result[2] = message;
                result[3] = songs;
                // The status goes in last because await stops as soon as slot 0 is set.
                result[0] = status;
            }
        }, body).execute();
        return await(result);
    }

    private static Object[] home(String userId) throws InterruptedException {
        // Slots: 0 status, then banners, albums, artists and songs in 1 to 4; the raw response
        // string is not kept.
        final Object[] result = new Object[5];
        new HomeDataTask(new HomeDataCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(String status, String response, ArrayList<Banner> banners, ArrayList<Album> albums, ArrayList<Artist> artists, ArrayList<Song> songs) {
                result[1] = banners;
                result[2] = albums;
                result[3] = artists;
                result[4] = songs;
                result[0] = status;
            }
        }, request("home_new", 0, "", "", "", userId)).execute();
        return await(result);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Song> list(Object[] result) {
        // Unchecked cast: the helper is only used on arrays from songs(), whose slot 3 holds the
        // song list.
        return (ArrayList<Song>) result[3];
    }

    @Test
    public void pagedListComesInPagesOfTenThenTheRestThenEmpty() throws InterruptedException {
        // category 1 holds 12 songs
        Object[] first = songs(request("cat_songs", 1, "", "", "1", ""));
        // Status and code are both "1" for a normal page.
        assertEquals("1", first[0]);
        assertEquals("1", first[1]);
        assertEquals(10, list(first).size());
        Song song = list(first).get(0);
        assertEquals("Blue Hour", song.getTitle());
        assertEquals("Orla Venn", song.getArtist());
        // Song URLs are built from the current server URL plus audio/<id>.wav.
        assertEquals(AppState.serverUrl + "audio/1.wav", song.getUrl());
        // With 12 songs, page 1 holds 10, page 2 the last 2, and page 3 none.
        assertEquals(2, list(songs(request("cat_songs", 2, "", "", "1", ""))).size());
        assertEquals(0, list(songs(request("cat_songs", 3, "", "", "1", ""))).size());
    }

    @Test
    public void searchAnswersByType() throws InterruptedException {
        final Object[] all = new Object[4];
        new SongSearchTask(new SongSearchListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String status, ArrayList<Song> songs, ArrayList<Artist> artists, ArrayList<Album> albums) {
                all[1] = songs;
                all[2] = artists;
                all[3] = albums;
                all[0] = status;
            }
        }, request("song_search", 1, "moth", "", "", "")).execute();
        await(all);
        assertEquals("1", all[0]);
        assertEquals("Moth Waltz", ((ArrayList<Song>) all[1]).get(0).getTitle());
        assertEquals("Silver Moth Ensemble", ((ArrayList<Artist>) all[2]).get(0).getName());
        assertEquals(0, ((ArrayList<Album>) all[3]).size());

        final Object[] albums = new Object[2];
        new AlbumSearchTask(new AlbumSearchListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(String status, String code, String message, ArrayList<Album> list) {
                albums[1] = list;
                albums[0] = status;
            }
        }, request("song_search", 1, "night%20garden", "album", "", "")).execute();
        await(albums);
        ArrayList<Album> found = (ArrayList<Album>) albums[1];
        assertEquals(1, found.size());
        assertEquals("Night Garden", found.get(0).getName());
    }

    @Test
    public void homeGivesBannersAlbumsArtistsAndTrendingSongs() throws InterruptedException {
        Object[] result = home("");
        assertEquals("1", result[0]);
        // The home answer holds 3 banners, 6 albums, 5 artists and 10 trending songs.
        assertEquals(3, ((ArrayList<?>) result[1]).size());
        assertEquals(6, ((ArrayList<?>) result[2]).size());
        assertEquals(5, ((ArrayList<?>) result[3]).size());
        assertEquals(10, ((ArrayList<?>) result[4]).size());
    }

    @Test
    public void unknownUserGetsMinusOneAndBlockedUserMinusTwo() throws InterruptedException {
        Object[] unknown = songs(request("get_favourite_post", 1, "", "song", "", "99"));
        // The request itself succeeds with status "1"; the user problem is reported only in the
        // code, here -1, with an empty list.
        assertEquals("1", unknown[0]);
        assertEquals("-1", unknown[1]);
        assertEquals(0, list(unknown).size());
        Object[] blocked = songs(request("get_favourite_post", 1, "", "song", "", "3"));
        assertEquals("-2", blocked[1]);
        // A blocked user gets code "-2", and a message that mentions the block.
        assertTrue(((String) blocked[2]).contains("blocked"));
        // The home task reports the blocked user's "-2" as its status.
        assertEquals("-2", home("3")[0]);
        // User 2 is known and has three favourite songs.
        assertEquals(3, list(songs(request("get_favourite_post", 1, "", "song", "", "2"))).size());
    }

    @Test
    public void deadServerGivesStatusZero() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        // A port that was just free is taken and then closed, so nothing listens there when the
        // requests are made.
        AppState.serverUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        Object[] result = songs(request("latest", 1, "", "", "", ""));
        // A failed connection gives status "0" and an empty list rather than an exception in the
        // test.
        assertEquals("0", result[0]);
        assertEquals(0, list(result).size());
        assertEquals("0", home("")[0]);
    }
}
