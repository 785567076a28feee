package com.braverel.musicplayer;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * A screen opened over the main one: its layout or fragment goes into content_frame, the drawer is
 * locked and the toolbar shows a back arrow, as in SongByCatActivity.
 */
public abstract class BackActivity extends BaseActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with ViewPump so its interceptors see every view this screen
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void setUpToolbar(String title) {
        // The drawer stays locked closed, so swiping cannot open it while the back arrow replaces
        // the toggle.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);
    }

    protected void setContent(int layout, String title) {
        FrameLayout view = findViewById(R.id.content_frame);
        // The layout is appended to content_frame; nothing already there is removed.
        getLayoutInflater().inflate(layout, view);
        setUpToolbar(title);
    }

    protected void showFragment(Fragment fragment, String title) {
        // commit() is asynchronous, so the fragment is not attached yet when this returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        setUpToolbar(title);
    }

    @Override
    public void onBackPressed() {
        // an expanded player panel is collapsed first
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }
}
