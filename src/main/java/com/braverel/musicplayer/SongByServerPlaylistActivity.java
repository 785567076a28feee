package com.braverel.musicplayer;

import android.os.Bundle;

import app.core.items.Playlist2;

/**
 * The songs of a server playlist: SongByCatActivity's playlist list, given the playlist's id and
 * name (the type extra is already the playlist type).
 */
public class SongByServerPlaylistActivity extends SongByCatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Playlist2 playlist = (Playlist2) getIntent().getSerializableExtra("item");
        // The extras are set before super.onCreate, which takes id and name from the intent.
        getIntent().putExtra("id", playlist.getId()).putExtra("name", playlist.getName());
        super.onCreate(savedInstanceState);
    }
}
