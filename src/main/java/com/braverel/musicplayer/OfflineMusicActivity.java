package com.braverel.musicplayer;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.albums.AlbumsFragment2;
import app.albums.ArtistsFragment2;
import app.albums.PlaylistsFragment;

/**
 * The device's music library: albums, artists and device playlists in tabs. Each tab loads its
 * data when it is shown (setUserVisibleHint).
 */
public class OfflineMusicActivity extends BackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.activity_offline_music, getString(R.string.music_library));
        final String[] titles = {getString(R.string.albums), getString(R.string.artist), getString(R.string.playlist)};
        ViewPager viewPager = findViewById(R.id.vp_offline);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return AlbumsFragment2.newInstance(position);
                } else if (position == 1) {
                    return ArtistsFragment2.newInstance(position);
                }
                return PlaylistsFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tab_offline)).setupWithViewPager(viewPager);
    }
}
