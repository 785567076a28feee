/*
 * Keeps the recent, downloaded and playlist songs in one SQLite file with two tables: songs, whose
 * list column names the owning list, and playlists, holding each local playlist's name and whether
 * it is an online one. A playlist's songs are the rows whose list equals its numeric id as text,
 * which cannot equal "recent" or "downloads". Order within a list is insertion order, read from
 * SQLite's implicit rowid.
 */
package com.braverel.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.items.Playlist;
import app.items.Song;

/**
 * The app's local lists: recently played songs, downloaded songs and the local playlists (online
 * and device ones). Every song of a list is a row of one table, keyed by the list: "recent",
 * "downloads" or the playlist's id.
 */
public class DownloadsDatabase extends SQLiteOpenHelper {

    private static final String RECENT = "recent", DOWNLOADS = "downloads";
    private static final String SONG_COLUMNS = "id, title, artist, album, url, duration, path";

    public DownloadsDatabase(Context context) {
        // Schema version 1 with an empty onUpgrade: a schema change needs both a higher version
        // and upgrade steps, or existing installs keep the old tables.
        super(context, "music.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // songs has no key or unique constraint; addSong alone keeps one row per song in a list.
        db.execSQL("CREATE TABLE songs (list TEXT, " + SONG_COLUMNS + ")");
        db.execSQL("CREATE TABLE playlists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, online INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // a song is in a list once: adding it again moves it to the end
    private void addSong(String list, Song song) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first also gives the re-added row a new, higher rowid, so it sorts last by
        // rowid, or first in the newest-first recent list.
        db.execSQL("DELETE FROM songs WHERE list = ? AND id = ?", new Object[]{list, song.getId()});
        db.execSQL("INSERT INTO songs (list, " + SONG_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{list, song.getId(), song.getTitle(), song.getArtist(), song.getAlbum(),
                        song.getUrl(), song.getDuration(), song.getPath()});
    }

    private ArrayList<Song> getSongs(String where, String... args) {
        ArrayList<Song> songs = new ArrayList<>();
        // where is pasted into the SQL as written; callers pass only fixed text and bind their
        // values through args.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + SONG_COLUMNS + " FROM songs WHERE " + where, args);
        while (cursor.moveToNext()) {
            Song song = new Song(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5));
            // path is not a constructor argument, so it is set afterwards.
            song.setPath(cursor.getString(6));
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    public void addRecentSong(Song song) {
        addSong(RECENT, song);
    }

    // newest first; at most limit songs when limited
    public ArrayList<Song> getRecentSongs(Boolean limited, String limit) {
        String where = "list = ? ORDER BY rowid DESC";
        // Descending rowid puts the most recently added or re-added song first; limit is passed as
        // the LIMIT value.
        return limited ? getSongs(where + " LIMIT ?", RECENT, limit) : getSongs(where, RECENT);
    }

    public void addDownload(Song song) {
        addSong(DOWNLOADS, song);
    }

    public ArrayList<Song> getDownloadedSongs() {
        return getSongs("list = ? ORDER BY rowid", DOWNLOADS);
    }

    // returns the playlists of that kind, the new one last
    public ArrayList<Playlist> addPlaylist(String name, Boolean online) {
        // online is stored as 1 or 0, and getPlaylists filters by the same value, so the result
        // holds only playlists of the new one's kind, ordered by id with the new one last since
        // AUTOINCREMENT ids only grow.
        getWritableDatabase().execSQL("INSERT INTO playlists (name, online) VALUES (?, ?)",
                new Object[]{name, online ? 1 : 0});
        return getPlaylists(online);
    }

    public ArrayList<Playlist> getPlaylists(Boolean online) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, name FROM playlists WHERE online = ? ORDER BY id",
                new String[]{online ? "1" : "0"});
        while (cursor.moveToNext()) {
            // Each playlist loads its songs with one more query, so the cost grows with the number
            // of playlists.
            playlists.add(new Playlist(cursor.getString(0), cursor.getString(1), getPlaylistSongs(cursor.getString(0))));
        }
        cursor.close();
        return playlists;
    }

    public void deletePlaylist(String playlistId) {
        SQLiteDatabase db = getWritableDatabase();
        // The playlist's song rows are removed too, since nothing else deletes them.
        db.execSQL("DELETE FROM playlists WHERE id = ?", new Object[]{playlistId});
        db.execSQL("DELETE FROM songs WHERE list = ?", new Object[]{playlistId});
    }

    public void addSongToPlaylist(String playlistId, Song song) {
        addSong(playlistId, song);
    }

    public ArrayList<Song> getPlaylistSongs(String playlistId) {
        return getSongs("list = ? ORDER BY rowid", playlistId);
    }
}
