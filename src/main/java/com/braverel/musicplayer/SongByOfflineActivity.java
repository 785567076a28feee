package com.braverel.musicplayer;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

import app.albums.SongListFragment;
import app.items.Song;

/**
 * The device songs of an album or an artist (extras type, id, name); they play from their files.
 */
public class SongByOfflineActivity extends BackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        String column = type.equals(getString(R.string.albums)) ? MediaStore.Audio.Media.ALBUM_ID : MediaStore.Audio.Media.ARTIST_ID;
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION},
                column + " = ?", new String[]{id}, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Song song = new Song(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), "", cursor.getString(5));
                song.setPath(cursor.getString(4));
                songs.add(song);
            }
            cursor.close();
        }
        showFragment(SongListFragment.newInstance(songs, "offline" + type + id, false), getIntent().getStringExtra("name"));
    }
}
