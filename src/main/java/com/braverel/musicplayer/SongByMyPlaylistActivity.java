package com.braverel.musicplayer;

/**
 * The songs of a local playlist of online songs (extra "item").
 */
public class SongByMyPlaylistActivity extends SongByOFFPlaylistActivity {

    @Override
    Boolean isOnline() {
        return true;
    }
}
