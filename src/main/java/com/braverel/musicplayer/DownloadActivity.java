/*
 * Shows a DownloadsFragment in content_frame through BackActivity.showFragment, titled with the
 * downloads string, once super.onCreate has built the base layout.
 */
package com.braverel.musicplayer;

import android.os.Bundle;

import app.albums.DownloadsFragment;

public class DownloadActivity extends BackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(new DownloadsFragment(), getString(R.string.downloads));
    }
}
