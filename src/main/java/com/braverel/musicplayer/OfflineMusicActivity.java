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
        // Tabs and titles are matched by index, so both arrays must stay the same length. Each
        // newInstance gets the tab's own index.
        final Fragment[] tabs = {AlbumsFragment2.newInstance(0), ArtistsFragment2.newInstance(1), PlaylistsFragment.newInstance(2)};
        final ViewPager viewPager = findViewById(R.id.vp_offline);
        // all tabs stay made, so each has its view when it is told that it shows
        viewPager.setOffscreenPageLimit(tabs.length - 1);
        // BEHAVIOR_SET_USER_VISIBLE_HINT keeps setUserVisibleHint calls coming as the user changes
        // tabs. Those calls are how each tab knows to load its data.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                // The same prebuilt instances are handed out, so the posted setUserVisibleHint
                // below reaches the fragment the pager shows.
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // the first tab is told that it shows before the pager has made its view: tell it again after
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // This uses the current item rather than 0, so it stays right if the pager starts
                // on another tab.
                tabs[viewPager.getCurrentItem()].setUserVisibleHint(true);
            }
        });
        ((TabLayout) findViewById(R.id.tab_offline)).setupWithViewPager(viewPager);
    }
}
