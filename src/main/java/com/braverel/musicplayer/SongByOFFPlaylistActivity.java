package com.braverel.musicplayer;

import android.os.Bundle;

import com.braverel.utils.DownloadsDatabase;

import app.albums.SongListFragment;
import app.items.Playlist;

/**
 * The songs of a local playlist of device songs (extra "item"); SongByMyPlaylistActivity shows an
 * online one.
 */
public class SongByOFFPlaylistActivity extends BackActivity {

    /**
     * SongByMyPlaylistActivity overrides this to true. The value is handed on to the song list.
     */
    Boolean isOnline() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Playlist playlist = (Playlist) getIntent().getSerializableExtra("item");
        // The key "playlist" + id tells this playlist's list apart from other lists.
        showFragment(SongListFragment.newInstance(new DownloadsDatabase(this).getPlaylistSongs(playlist.getId()),
                "playlist" + playlist.getId(), isOnline()), playlist.getName());
    }
}
