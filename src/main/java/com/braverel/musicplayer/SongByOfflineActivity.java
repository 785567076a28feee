package com.braverel.musicplayer;

import android.os.Bundle;
import android.provider.MediaStore;

import app.albums.SongListFragment;

/**
 * The device songs of an album or an artist (extras type, id, name); they play from their files.
 */
public class SongByOfflineActivity extends BackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        String id = getIntent().getStringExtra("id");
        // Any type other than the albums title selects songs by artist id.
        String column = type.equals(getString(R.string.albums)) ? MediaStore.Audio.Media.ALBUM_ID : MediaStore.Audio.Media.ARTIST_ID;
        // The id is bound as a selection argument rather than pasted into the query. The list key
        // joins "offline", the type and the id.
        showFragment(SongListFragment.newInstance(getDeviceSongs(column + " = ?", new String[]{id}), "offline" + type + id, false),
                getIntent().getStringExtra("name"));
    }
}
